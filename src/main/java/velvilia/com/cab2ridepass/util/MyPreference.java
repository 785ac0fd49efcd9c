package velvilia.com.cab2ridepass.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file. Each setter commits synchronously, and the boolean
 * result is ignored.
 */
public class MyPreference {

   Context context;
  SharedPreferences myPrefs;
  SharedPreferences.Editor prefEditor;

  public MyPreference(Context context) {
      this.context=context;

      // MODE_PRIVATE keeps the file to this app's user id. Renaming the file orphans everything
      // stored before.
      myPrefs = context.getSharedPreferences(
              "Cab2RidePassenger", Context.MODE_PRIVATE);
  }


   public void setDeviceToken(String newPassword){
       prefEditor = myPrefs.edit();
       prefEditor.putString("DeviceToken", newPassword);
       prefEditor.commit();
   }
    public String getDeviceToken(){
        // Returns "" when nothing is stored, as every string getter here does.
        String username=myPrefs.getString("DeviceToken", "");
        return username;

    }



    public void setIsDropOffLocation(boolean logout){
        prefEditor = myPrefs.edit();
        prefEditor.putBoolean("isDropOffLocation", logout);
        prefEditor.commit();
    }

    public boolean getIsDropOffLocation(){

        boolean username=myPrefs.getBoolean("isDropOffLocation", false);
        return username;
    }

    public void setPassword(String newPassword){
        prefEditor = myPrefs.edit();
        prefEditor.putString("Password", newPassword);
        prefEditor.commit();
    }
    public String getPassword(){
        String username=myPrefs.getString("Password", "");
        return username;

    }

    public void setUsername(String newPassword){
        prefEditor = myPrefs.edit();
        prefEditor.putString("username", newPassword);
        prefEditor.commit();
    }
    public String getUsername(){
        String username=myPrefs.getString("username", "");
        return username;

    }
    public void setAuthorisedToken(String newPassword){
        prefEditor = myPrefs.edit();
        prefEditor.putString("AuthorizationToken", newPassword);
        prefEditor.commit();
    }
    public String getAuthorisedToken(){
        String authToken=myPrefs.getString("AuthorizationToken", "");
        return authToken;

    }
    public void settripModel(String newTripModel){
        prefEditor = myPrefs.edit();
        prefEditor.putString("TripModel", newTripModel);
        prefEditor.commit();
    }
    public String getTripModel(){
        String authToken=myPrefs.getString("TripModel", "");
        return authToken;

    }



    /**
     * Read by the push service to decide between an in-app broadcast and a tray notification.
     */
    public void setIsAppInBackGround(boolean newPassword){
        prefEditor = myPrefs.edit();
        prefEditor.putBoolean("isAppInBackGround", newPassword);
        prefEditor.commit();
    }

    public boolean getIsAppInBackGround(){

        // Defaults to false, so the app counts as foreground until this is stored.
        boolean temp=myPrefs.getBoolean("isAppInBackGround", false);
        return temp;

    }

    /**
     * Keys are stored with a "key" prefix: setData("a", v) writes "keya". Reads must go through
     * getData to match.
     */
    public void setData(String key,String value){
        prefEditor = myPrefs.edit();
        prefEditor.putString("key"+key, value);
        prefEditor.commit();
    }
    public String getData(String key) {
        String authToken = myPrefs.getString("key" + key, "");
        return authToken;

    }
    /**
     * A long, unlike the int expire time. Both read back 0 when unset.
     */
    public void setTimeWhenTokenStored(long time){
        prefEditor = myPrefs.edit();
        prefEditor.putLong("TimeStoredToken",time);
        prefEditor.commit();
    }
    public long getTimeWhenTokenStored() {
        long authToken = myPrefs.getLong("TimeStoredToken",0);
        return authToken;

    }
    public void setTokenExpireTime(int time){
        prefEditor = myPrefs.edit();
        prefEditor.putInt("TokenExpireTime", time);
        prefEditor.commit();
    }
    public int getTokenExpireTime() {
        int authToken = myPrefs.getInt("TokenExpireTime",0);
        return authToken;

    }
}
