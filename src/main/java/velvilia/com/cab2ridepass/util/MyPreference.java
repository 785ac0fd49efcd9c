/*
 * Wraps one private SharedPreferences file named "Cab2RidePassenger" with typed getters and
 * setters for tokens, credentials, trip data and UI state flags. Each setter opens a fresh editor,
 * stores one value and calls commit(), which writes to disk synchronously on the calling thread;
 * its boolean result is not checked. Getters never return null: a missing string gives "", a
 * missing boolean false, a missing number 0. setData and getData handle arbitrary string keys by
 * adding a "key" prefix, while the other accessors use fixed names. Any number of instances can
 * exist, and all of them read and write the same file.
 */
package velvilia.com.cab2ridepass.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {

   Context context;
  SharedPreferences myPrefs;
  /**
   * This editor field is replaced by every setter call, so it only ever holds the editor from the
   * most recent write.
   */
  SharedPreferences.Editor prefEditor;

  public MyPreference(Context context) {
      this.context=context;

      // MODE_PRIVATE keeps the file readable only by this app; every instance opens the same named
      // file.
      myPrefs = context.getSharedPreferences(
              "Cab2RidePassenger", Context.MODE_PRIVATE);
  }


   public void setDeviceToken(String deviceToken){
       prefEditor = myPrefs.edit();
       prefEditor.putString("DeviceToken", deviceToken);
       // commit() blocks until the value is written, so a getter called right after sees the new
       // value.
       prefEditor.commit();
   }
    public String getDeviceToken(){
        return myPrefs.getString("DeviceToken", "");

    }



    public void setIsDropOffLocation(boolean isDropOffLocation){
        prefEditor = myPrefs.edit();
        prefEditor.putBoolean("isDropOffLocation", isDropOffLocation);
        prefEditor.commit();
    }

    public boolean getIsDropOffLocation(){

        // Returns false until some code stores a value.
        return myPrefs.getBoolean("isDropOffLocation", false);
    }

    public void setPassword(String newPassword){
        prefEditor = myPrefs.edit();
        prefEditor.putString("Password", newPassword);
        prefEditor.commit();
    }
    public String getPassword(){
        return myPrefs.getString("Password", "");

    }

    public void setUsername(String username){
        prefEditor = myPrefs.edit();
        prefEditor.putString("username", username);
        prefEditor.commit();
    }
    public String getUsername(){
        return myPrefs.getString("username", "");

    }
    public void setAuthorisedToken(String authorisedToken){
        prefEditor = myPrefs.edit();
        prefEditor.putString("AuthorizationToken", authorisedToken);
        prefEditor.commit();
    }
    public String getAuthorisedToken(){
        return myPrefs.getString("AuthorizationToken", "");

    }
    public void settripModel(String newTripModel){
        prefEditor = myPrefs.edit();
        prefEditor.putString("TripModel", newTripModel);
        prefEditor.commit();
    }
    public String getTripModel(){
        return myPrefs.getString("TripModel", "");

    }



    public void setIsAppInBackGround(boolean isAppInBackGround){
        prefEditor = myPrefs.edit();
        prefEditor.putBoolean("isAppInBackGround", isAppInBackGround);
        prefEditor.commit();
    }

    public boolean getIsAppInBackGround(){

        // The false default means a device that never stored this flag counts as not in the
        // background.
        return myPrefs.getBoolean("isAppInBackGround", false);

    }

    /**
     * The stored name is "key" followed by the given key, e.g. setData("isOnDriverFragment",
     * "yes") stores "yes" under "keyisOnDriverFragment".
     */
    public void setData(String key,String value){
        prefEditor = myPrefs.edit();
        prefEditor.putString("key"+key, value);
        prefEditor.commit();
    }
    public String getData(String key) {
        // Uses the same prefix as setData, so getData("isOnDriverFragment") reads that entry and
        // returns "" if it was never set.
        return myPrefs.getString("key" + key, "");

    }
    /**
     * Stored as a long, so it can hold a millisecond timestamp without overflow.
     */
    public void setTimeWhenTokenStored(long time){
        prefEditor = myPrefs.edit();
        prefEditor.putLong("TimeStoredToken",time);
        prefEditor.commit();
    }
    public long getTimeWhenTokenStored() {
        // Returns 0 when no time was stored.
        return myPrefs.getLong("TimeStoredToken",0);

    }
    public void setTokenExpireTime(int time){
        prefEditor = myPrefs.edit();
        prefEditor.putInt("TokenExpireTime", time);
        prefEditor.commit();
    }
    public int getTokenExpireTime() {
        // Returns 0 when no expiry was stored, so callers cannot tell a zero lifetime from a
        // missing one.
        return myPrefs.getInt("TokenExpireTime",0);

    }
}
