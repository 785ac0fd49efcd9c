/*
 * Drives the app's push handling through the base class's push helper and checks where each
 * message ends up: a local broadcast to a listening screen, an alert on the home screen, or a
 * notification in the tray whose content intent opens a screen. Before each push, a test sets the
 * route's conditions: the isOnDriverFragment preference, the app-in-background flag, appHasTask,
 * or an open home screen. Tray checks read notification id 0 through Robolectric shadows. A null
 * at that id shows that nothing was posted to the tray.
 */
package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velvilia.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velvilia.com.cab2ridepass.activity.DriverRatingActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.fragment.DriverMapFragment;

/** The push service's three routes. */
public class PushTest extends AppTestBase {

    /**
     * Unwraps the PendingIntent of the notification posted under id 0 to the Intent it would fire.
     * Reading it again after a second push gives whatever notification now holds that id.
     */
    private Intent trayIntent() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
    }

    @Test
    public void driverScreenGetsTheTripBroadcast() {
        // Uses a one-slot array so the anonymous receiver can hand the intent out. If no broadcast
        // arrives, the slot stays null and the asserts throw NullPointerException.
        final Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter(app.getString(R.string.trip_confirm)));
        // Marks the driver screen as showing, so this trip push is expected as a broadcast
        // carrying the push's extras.
        preference.setData("isOnDriverFragment", "yes");
        push("notification_type", "4", "trip_id", "7", "driver_id", "2");
        assertEquals("2", received[0].getStringExtra("driver_id"));
        assertEquals("4", received[0].getStringExtra("notification_type"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty id 0 shows that the broadcast route did not also post to the tray.
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void broadcastsGoOutWhenTheAppHasNoTask() {
        // Slot 0 collects trip_confirm broadcasts and slot 1 collects text-message broadcasts. The
        // one receiver is registered for both actions.
        final Intent[] received = new Intent[2];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[intent.getAction().equals(app.getString(R.string.trip_confirm)) ? 0 : 1] = intent;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(app.getString(R.string.trip_confirm)));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(app.getString(R.string.text_message_notification)));
        // With no task, both pushes are expected to broadcast, one with isOnDriverFragment set to
        // yes and one with it set to no.
        appHasTask = false;
        preference.setData("isOnDriverFragment", "yes");
        push("notification_type", "1", "trip_id", "7");
        preference.setData("isOnDriverFragment", "no");
        push("notification_type", "9", "message", "Fares drop tonight.");
        assertEquals("1", received[0].getStringExtra("notification_type"));
        assertEquals("Fares drop tonight.", received[1].getStringExtra("message"));
    }

    @Test
    public void messageWhileInFrontIsShownByTheHomeScreen() throws Exception {
        registerPassenger();
        // Opens home at a point other than PlaceBook's known one, so the geocoder answers with a
        // street line.
        openHome(7.07, 125.61);
        push("notification_type", "9", "title", "News", "message", "Fares drop tonight.");
        // The message is expected as an in-app alert, and the next assert checks that nothing went
        // to the tray.
        assertEquals("Fares drop tonight.", alertMessage());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void otherPushesGoToTheTrayAndOpenRatingOrTheDriverScreen() throws Exception {
        // In the background, a type 4 push carrying trip_id is expected to post a tray
        // notification that opens DriverRatingActivity with that trip.
        preference.setIsAppInBackGround(true);
        push("notification_type", "4", "trip_id", "7", "title", "Trip", "message", "Completed");
        Intent rating = trayIntent();
        assertEquals(DriverRatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals("7", rating.getStringExtra("trip_id"));
        push("notification_type", "4", "trip_id", "9", "title", "Trip", "message", "Completed");
        // The second push's trip 9 is expected under the same id 0, replacing trip 7.
        assertEquals("9", trayIntent().getStringExtra("trip_id"));

        preference.setIsAppInBackGround(false);
        push("notification_type", "0", "trip_id", "8", "driver_id", "0", "pickup_location_lat", "7.07",
                "pickup_location_lng", "125.61", "title", "Trip", "message", "Accepted");
        Intent tray = trayIntent();
        assertEquals(NavigationActivity.class.getName(), tray.getComponent().getClassName());
        // Grants a location at the pickup point before the activity is built from the tray intent.
        allowLocationAt(7.07, 125.61);
        // Cold start: a new NavigationActivity built from the tray intent must show
        // DriverMapFragment.
        NavigationActivity fresh = Robolectric.buildActivity(NavigationActivity.class, tray).setup().get();
        awaitShown(fresh, DriverMapFragment.class);

        // Warm start: an activity already set up receives the same intent through newIntent. It
        // must also reach DriverMapFragment and report trip 8 from getIntent.
        ActivityController<NavigationActivity> running = Robolectric.buildActivity(NavigationActivity.class).setup();
        running.newIntent(tray);
        awaitShown(running.get(), DriverMapFragment.class);
        assertEquals("8", running.get().getIntent().getStringExtra("trip_id"));
    }
}
