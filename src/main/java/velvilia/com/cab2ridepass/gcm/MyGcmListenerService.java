/*
 * Handles incoming push messages and decides, from stored preference flags and the message's
 * notification_type, how each one reaches the user. When the stored isOnDriverFragment value is
 * "yes", the bundle goes out as a local broadcast whose action is the trip_confirm string
 * resource. When the stored background flag is false and the type is 4, 5, 9, 10 or 11, it goes
 * out under the text_message_notification action. Every other message becomes a system
 * notification, and generateIntent builds the tap target for the non-rating ones.
 */
package velvilia.com.cab2ridepass.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import velvilia.com.cab2ridepass.activity.DriverRatingActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    /**
     * Both helper fields are created again on every received message, not once per service
     * instance.
     */
    private Library lb;
    private MyPreference myPreference;

    /**
     * Called when message is received.
     *
     * @param from  SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *              For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + data);

        myPreference = new MyPreference(getApplicationContext());

        lb = new Library(getApplicationContext());
        // Neither background value computed here changes the routing: they only go to the debug
        // log, and the branches below read the preference flag directly.
        boolean isAppinBackground = lb.isAppIsInBackground(getApplicationContext());
        boolean isappbackground = myPreference.getIsAppInBackGround();
        Log.d("Tag", "isAppinBackground " + isAppinBackground + " isappbackghround " + isappbackground + " isActivityRunning " + lb.isActivityRunning(getApplicationContext()));

        // getData adds a "key" prefix to the name and returns "" when nothing is stored, so a
        // missing flag falls through to the next test. Because this test runs first, it takes
        // priority over the notification type.
        if (myPreference.getData("isOnDriverFragment").equalsIgnoreCase("yes")) {
            buildNotification(data);
        } else if ((!myPreference.getIsAppInBackGround())
                && (data.getString("notification_type").equalsIgnoreCase("4") ||
                data.getString("notification_type").equalsIgnoreCase("5") ||
                data.getString("notification_type").equalsIgnoreCase("9") ||
                data.getString("notification_type").equalsIgnoreCase("10") ||
                data.getString("notification_type").equalsIgnoreCase("11"))) {

            // The background flag defaults to false, so a device that never stored it is treated
            // as being in the foreground here.
            buildNotificationMap(data);
        } else {
            // Reached when the app is flagged as backgrounded, or when the type is not one of the
            // five listed above.
            sendNotification(data);
        }
    }

    /**
     * Builds the tray notification. Type "4" opens the rating screen with only trip_id as an
     * extra; any other type opens NavigationActivity with the whole bundle.
     */
    private void sendNotification(Bundle data) {
        PendingIntent pendingIntent;
        if (data.getString("notification_type").equalsIgnoreCase("4")) {
            Intent intent = new Intent(this, DriverRatingActivity.class);
            intent.putExtra("trip_id", data.getString("trip_id"));
            // Request code 0 is shared by both branches. FLAG_ONE_SHOT lets the intent be sent
            // only once; FLAG_UPDATE_CURRENT puts this push's extras into an unused one.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, generateIntent(data), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setSmallIcon is called twice; the builder keeps the last value, so the launcher icon is
        // the one shown.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.common_ic_googleplayservices)
                        .setContentTitle(data.getString("title"))
                        .setContentText(data.getString("message"))
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 0, each new push replaces the earlier notification from this method
        // instead of adding a second one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Sends the full bundle as a broadcast inside this process under the text_message_notification
     * action. The top-task check only feeds the log, so the broadcast goes out whether or not this
     * app owns the top task.
     */
    public void buildNotificationMap(Bundle data) {
        ActivityManager am = (ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        boolean isActivityFound = false;

        // Index 0 is the most recent task; the isEmpty guard keeps get(0) from throwing on an
        // empty list.
        if (!taskInfo.isEmpty() && taskInfo.get(0).baseActivity.getPackageName().toString().equalsIgnoreCase(getPackageName().toString())) {
            isActivityFound = true;
        }
        Log.d("Tag", "Message isActivityFound "+isActivityFound);

        Intent sendMessage = new Intent(getString(R.string.text_message_notification));
        sendMessage.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendMessage);
    }

    /**
     * Works like buildNotificationMap but uses the trip_confirm action. driver_id and
     * notification_type are already copied by putExtras and are written again here as strings.
     */
    public void buildNotification(Bundle data) {
        ActivityManager am = (ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        boolean isActivityFound = false;

        if (!taskInfo.isEmpty() && taskInfo.get(0).baseActivity.getPackageName().toString().equalsIgnoreCase(getPackageName().toString())) {
            isActivityFound = true;
        }
        Log.d("Tag", "Message isActivityFound "+isActivityFound);

        Intent sendMessage = new Intent(getString(R.string.trip_confirm));
        sendMessage.putExtras(data);
        sendMessage.putExtra("driver_id", data.getString("driver_id"));
        sendMessage.putExtra("notification_type", data.getString("notification_type"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendMessage);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a NavigationActivity already in the task. It
     * removes the activities above it and delivers this intent through onNewIntent instead of
     * stacking a new copy.
     */
    private Intent generateIntent(Bundle data) {
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(data);
        intent.putExtra("trip_id", data.getString("trip_id"));
        return intent;
    }
}
