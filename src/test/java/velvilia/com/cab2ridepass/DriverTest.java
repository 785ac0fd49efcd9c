/*
 * Tests what follows a trip request on the driver screen, DriverMapFragment inside
 * NavigationActivity: a push for each notification_type, the dialogs it raises and where it leads,
 * plus cancelling, calling the driver and rating. requestTrip reaches that screen through
 * registration, home and confirm, so the server holds a real trip. driverScreenFor instead builds
 * NavigationActivity with the extras a tray notification carries and keeps its controller for
 * lifecycle calls. Names, numbers and messages asserted are the server's replies for those trips.
 */
package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RatingBar;

import com.velvilia.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import velvilia.com.cab2ridepass.activity.DriverRatingActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.fragment.DriverMapFragment;
import velvilia.com.cab2ridepass.fragment.MapFragment;
import velvilia.com.cab2ridepass.util.Constants;

/** Following the driver, cancelling, calling and rating the driver. */
public class DriverTest extends AppTestBase {
    /**
     * Controller of the latest driverScreenFor activity, kept so a test can pause and resume it.
     */
    private ActivityController<NavigationActivity> driverScreen;

    /** A trip asked for now through the confirm screen: the driver screen waits for a driver. */
    private NavigationActivity requestTrip() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        confirmScreen(home);
        click(home.findViewById(R.id.confirm_btn_req));
        awaitShown(home, DriverMapFragment.class);
        return home;
    }

    /** The driver screen as the tray notification opens it, for a trip of the server or not. */
    private NavigationActivity driverScreenFor(String tripId) throws Exception {
        // Driver id "0" and a pickup at 7.07, 125.61, the same point openHome uses.
        return driverScreenFor(tripId, "0", "7.07", "125.61");
    }

    private NavigationActivity driverScreenFor(String tripId, String driverId, String latitude, String longitude) throws Exception {
        // Every extra is a string, as in a tray notification.
        Intent intent = new Intent(app, NavigationActivity.class).putExtra("trip_id", tripId).putExtra("driver_id", driverId)
                .putExtra("pickup_location_lat", latitude).putExtra("pickup_location_lng", longitude);
        // setup runs the activity through create, start and resume.
        driverScreen = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        awaitShown(driverScreen.get(), DriverMapFragment.class);
        return driverScreen.get();
    }

    private void tripPush(String type) {
        // Uses the saved trip's id so the push matches the requested trip; the title and message
        // embed the type, so type "0" yields "Message 0".
        push("notification_type", type, "trip_id", String.valueOf(trip().getIdTrip()), "driver_id", "1",
                "title", "Trip " + type, "message", "Message " + type);
    }

    private static void awaitDialogText(final int id, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = latestDialog();
                // Dialogs with other layouts return null from findViewById, and that check comes
                // before reading the text.
                return dialog.isShowing() && dialog.findViewById(id) != null && text.equals(text(dialog.getWindow().getDecorView(), id));
            }
        });
    }

    @Test
    public void driverIsFollowedFromAcceptedToBoarded() throws Exception {
        final NavigationActivity home = requestTrip();
        // The flag is "yes" while the driver screen is up and turns "no" after boarding.
        assertEquals("yes", preference.getData("isOnDriverFragment"));
        // Type "0" shows its message in an alert and loads the driver card, hiding the searching
        // text.
        tripPush("0");
        assertEquals("Message 0", alertMessage());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.driver_map_driver).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Maria Santos", text(screen(home), R.id.driver_tv_name));
        assertEquals("Sedan", text(screen(home), R.id.driver_tv_type));
        assertEquals(View.GONE, home.findViewById(R.id.driver_map_tv_searching).getVisibility());

        // Type "1" shows its message in the trip-cancelled dialog layout without leaving the
        // screen.
        tripPush("1");
        awaitDialogText(R.id.tvMessage_dialogTripCancled, "Message 1");
        click(latestDialog().findViewById(R.id.btOkTripCancled));

        // Type "2" asks via a dialog; after OK, the boarded button shows and the cancel button is
        // gone.
        tripPush("2");
        click(latestDialog().findViewById(R.id.dl_ph_ok));
        assertEquals(View.VISIBLE, home.findViewById(R.id.map_btn_boarded).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frag_ntm_can_trip).getVisibility());
        click(home.findViewById(R.id.map_btn_boarded));
        awaitShown(home, MapFragment.class);
        assertEquals("no", preference.getData("isOnDriverFragment"));
        // Boarding clears the saved trip, so its id reads 0.
        assertEquals(0, trip().getIdTrip());
    }

    @Test
    public void driverOfATrayTripShowsOnceTheTokenIsRenewed() throws Exception {
        registerPassenger();
        // Stored token time 0 is the oldest possible, so the driver lookup must first go through
        // token renewal.
        preference.setTimeWhenTokenStored(0);
        preference.setData(Constants.PREF_PICKUP_LAT, "7.07");
        preference.setData(Constants.PREF_PICKUP_LONG, "125.61");
        // Pickup extras are "0", so the pickup comes from the preferences set above.
        final NavigationActivity home = driverScreenFor("45", "1", "0", "0");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.driver_map_driver).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Maria Santos", text(screen(home), R.id.driver_tv_name));
    }

    @Test
    public void pushesAreHandledOnceAfterAResumeAndBeforeTheDriverLoads() throws Exception {
        NavigationActivity home = driverScreenFor("46");
        // After a pause and resume, each push must still raise exactly one dialog.
        driverScreen.pause().resume();
        push("notification_type", "2", "trip_id", "46");
        click(latestDialog().findViewById(R.id.dl_ph_ok));
        assertEquals(View.VISIBLE, home.findViewById(R.id.map_btn_boarded).getVisibility());
        int shown = ShadowDialog.getShownDialogs().size();
        push("notification_type", "5", "trip_id", "46");
        // One more dialog, not two, is expected for the second push.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void completedPushOpensTheRatingAndTheOthersEndTheTrip() throws Exception {
        NavigationActivity home = driverScreenFor("41");
        // Type "4" reports completion; OK then opens the rating screen.
        push("notification_type", "4", "trip_id", "41");
        awaitDialogText(R.id.dl_boarded_tv_desc, "Your trip completed.");
        click(latestDialog().findViewById(R.id.dl_boarded_ok));
        Intent rating = awaitStarted(home);
        assertEquals(DriverRatingActivity.class.getName(), rating.getComponent().getClassName());
        // The tray's "41" arrives at the rating screen as an int extra.
        assertEquals(41, rating.getIntExtra("trip_id", 0));

        // Types "6" and "7" each end the trip with their message and return to the map; each gets
        // a fresh driver screen.
        String[][] endings = {{"6", "Your trip has been canceled by dispatcher."}, {"7", "Your trip has been expired"}};
        for (String[] ending : endings) {
            home = driverScreenFor("42");
            push("notification_type", ending[0], "trip_id", "42");
            awaitDialogText(R.id.dl_boarded_tv_desc, ending[1]);
            click(latestDialog().findViewById(R.id.dl_boarded_ok));
            awaitShown(home, MapFragment.class);
        }
        home = driverScreenFor("43");
        // A type "1" dialog is dismissed first, so the type "8" dialog checked below is the newer
        // one.
        push("notification_type", "1", "trip_id", "43", "title", "On the way", "message", "The driver is coming.");
        click(latestDialog().findViewById(R.id.btOkTripCancled));
        push("notification_type", "8", "trip_id", "43", "title", "Cancelled", "message", "The trip was cancelled.");
        awaitDialogText(R.id.tvMessage_dialogTripCancled, "The trip was cancelled.");
        click(latestDialog().findViewById(R.id.btOkTripCancled));
        awaitShown(home, MapFragment.class);

        home = driverScreenFor("44");
        // Type "5" only shows an alert; the driver screen stays.
        push("notification_type", "5", "trip_id", "44");
        assertEquals("Passenger not show", alertMessage());
        assertTrue(shown(home) instanceof DriverMapFragment);
    }

    @Test
    public void tripIsCancelledOnceAndUnknownTripsAreSaid() throws Exception {
        NavigationActivity home = requestTrip();
        String tripId = String.valueOf(trip().getIdTrip());
        // Token time is zeroed before each cancel so the request also passes through renewal.
        preference.setTimeWhenTokenStored(0);
        click(home.findViewById(R.id.frag_ntm_can_trip));
        awaitShown(home, MapFragment.class);

        // Cancelling the already-cancelled trip again is refused with a message starting "Cannot
        // cancel completed", and OK returns to the map.
        home = driverScreenFor(tripId);
        preference.setTimeWhenTokenStored(0);
        click(home.findViewById(R.id.frag_ntm_can_trip));
        awaitAlertStart("Cannot cancel completed");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitShown(home, MapFragment.class);

        // An id the server does not know gets an alert starting "Trip not found".
        home = driverScreenFor("999999");
        click(home.findViewById(R.id.frag_ntm_can_trip));
        awaitAlertStart("Trip not found");
    }

    private static void awaitAlertStart(final String start) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // alertMessage is read twice, once for the null check and once for the prefix.
                return alertMessage() != null && alertMessage().startsWith(start);
            }
        });
    }

    @Test
    public void driverIsCalledOnceThePhonePermissionIsGiven() throws Exception {
        final NavigationActivity home = requestTrip();
        tripPush("0");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.driver_map_driver).getVisibility() == View.VISIBLE;
            }
        });
        click(home.findViewById(R.id.driver_tv_call));
        // Cancelling the first prompt must not call; the second prompt is confirmed.
        click(latestDialog().findViewById(R.id.dl_ph_cancel));
        click(home.findViewById(R.id.driver_tv_call));
        click(latestDialog().findViewById(R.id.dl_ph_ok));
        // Idles so the permission request is recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand after granting, as the host would.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = awaitStarted(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL to the driver's number from the server.
        assertEquals("tel:+639170000001", call.getDataString());
    }

    @Test
    public void ratingIsSentAndOpensHome() throws Exception {
        NavigationActivity home = requestTrip();
        Intent fromTray = new Intent(app, DriverRatingActivity.class).putExtra("trip_id", String.valueOf(trip().getIdTrip()));
        DriverRatingActivity rating = Robolectric.buildActivity(DriverRatingActivity.class, fromTray).setup().get();
        // Sending with no stars shows rating_empty_msg and sends nothing.
        click(rating.findViewById(R.id.rating_btn_send));
        assertEquals(rating.getString(R.string.rating_empty_msg), alertMessage());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        click(rating.findViewById(R.id.rating_btn_send));
        Intent next = awaitStarted(rating);
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        // A successful send opens NavigationActivity and finishes the rating screen.
        assertTrue(rating.isFinishing());

        // This trip id is an int extra, unlike the tray's string, and no such trip exists.
        DriverRatingActivity unknown = Robolectric.buildActivity(DriverRatingActivity.class,
                new Intent(app, DriverRatingActivity.class).putExtra("trip_id", 999999)).setup().get();
        ((RatingBar) unknown.findViewById(R.id.rating_bar)).setRating(5);
        click(unknown.findViewById(R.id.rating_btn_send));
        awaitAlertStart(unknown.getString(R.string.rating_trip_not_found));
        // The not-found alert leaves the user on the rating screen.
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
