package velvilia.com.cab2ridepass.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

import com.velvilia.passenger.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Helpers shared by the screens and the push service: device id, Play services and network checks,
 * the one-button alert, and the date format the server takes.
 */
public class Library {

    private Context context;

    public Library(Context context) {
        this.context = context;
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * False on any error; a recoverable one shows the Play services dialog when there is an activity to
     * show it on.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && context instanceof Activity) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 1000).show();
            }
            return false;
        }
        return true;
    }

    public boolean isBlank(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    /**
     * An alert titled with the app's name whose one button only closes it.
     */
    public void showAlertDialog(String message, String buttonName) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getResources().getString(R.string.app_name));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isConnectingToInternet();
    }

    /**
     * Turns the confirm screen's "day/month/year hour:minute:second" (e.g. "5/3/2027 14:7:00") into the
     * server's "yyyy-MM-dd'T'HH:mm:ss". Without a day (" 00:00:00") the answer is "", a trip for now.
     */
    public String parseDateForServer(String date) {
        try {
            Date picked = new SimpleDateFormat("d/M/yyyy H:m:s").parse(date.trim());
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(picked);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * True unless one of this app's processes is in the foreground.
     */
    public boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && Arrays.asList(process.pkgList).contains(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the front task is one of this app's.
     */
    public boolean isActivityRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }
}
