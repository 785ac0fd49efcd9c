/*
 * Tests the home flow: picking the pickup and drop-off on the map or by typed address, the confirm
 * screen's vehicle types, date and time, requesting now or reserving, the favourite toggle, and a
 * sign-in from another device sending the user back to login. Each test registers a passenger and
 * opens home at 7.07, 125.61; the address the server gives for that point is asserted. typeAddress
 * goes through AddressFragment, and awaitLookUps waits on address look-ups run as AsyncTasks.
 */
package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velvilia.passenger.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.fragment.AddressFragment;
import velvilia.com.cab2ridepass.fragment.ConfirmFragment;
import velvilia.com.cab2ridepass.fragment.DriverMapFragment;
import velvilia.com.cab2ridepass.fragment.MapFragment;
import velvilia.com.cab2ridepass.util.Constants;

/** Picking the points on the map, confirming and requesting the trip, the favourite. */
public class HomeTest extends AppTestBase {

    private static LatLng cameraTarget(Fragment mapScreen) {
        // The camera target of the map inside the shown map screen, used to check where a typed
        // address moved it.
        return ((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
    }

    /** Types an address into AddressFragment, opened by the map's edit button. */
    private static void typeAddress(NavigationActivity home, String address) throws Exception {
        click(home.findViewById(R.id.home_bt_pickup_edit));
        awaitShown(home, AddressFragment.class);
        type(screen(home), R.id.address_et_address, address);
        click(home.findViewById(R.id.address_btn_use));
    }

    private static void awaitPickupText(final NavigationActivity home, final String start) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Requires the map screen back in front, not just the text, since AddressFragment
                // is shown during the lookup.
                return shown(home) instanceof MapFragment && text(screen(home), R.id.home_tv_pickup).startsWith(start);
            }
        });
    }

    /** Waits for the address look-ups started so far, and for their results to be shown. */
    private static void awaitLookUps() throws Exception {
        final boolean[] done = new boolean[1];
        // Queued behind every task already on the serial executor, so done becomes true only after
        // earlier look-ups have run.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        // Idling then delivers the look-ups' results to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void mapPicksThePickupFromTheDeviceAndFromATypedAddress() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        // Mode "1" is the pickup map; the drop-off map has "2".
        assertEquals("1", shown(home).getArguments().getString("mode"));
        assertEquals("Street at 7.0700 125.6100,Davao,Davao del Sur,Philippines", text(screen(home), R.id.home_tv_pickup));

        // An address the server cannot place raises an alert and leaves AddressFragment open for a
        // retry.
        typeAddress(home, "Nowhere at all");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "No place was found for this address.".equals(alertMessage());
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(screen(home), R.id.address_et_address, PlaceBook.PLACE);
        click(home.findViewById(R.id.address_btn_use));
        awaitPickupText(home, PlaceBook.PLACE);
        // A 1e-9 tolerance, since the camera target is a double.
        assertEquals(PlaceBook.LATITUDE, cameraTarget(shown(home)).latitude, 1e-9);
        assertEquals(PlaceBook.PLACE, trip().getPickupAddress());

        // A tap on the map keeps the saved pickup; the current-location button goes back to it too.
        click(shown(home).getChildFragmentManager().findFragmentById(R.id.map).getView());
        // Lets the tap's posted work run before the current-location button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(home.findViewById(R.id.map_img_cur_loc));
        awaitLookUps();
        assertEquals(PlaceBook.PLACE, text(screen(home), R.id.home_tv_pickup));

        click(home.findViewById(R.id.map_btn_rqst));
        awaitShown(home, ConfirmFragment.class);
        assertEquals(PlaceBook.PLACE, trip().getPickupAddress());
        // The longitude is saved as its string form.
        assertEquals(String.valueOf(PlaceBook.LONGITUDE), trip().getPickupLongitude());
    }

    @Test
    public void suspendedAccountCannotRequest() throws Exception {
        registerPassenger();
        // With the suspended flag set, Request shows an alert and the map stays.
        preference.setData("isSuspended", "yes");
        NavigationActivity home = openHome(7.07, 125.61);
        click(home.findViewById(R.id.map_btn_rqst));
        assertTrue(alertMessage().startsWith("Your account is suspended"));
        assertTrue(shown(home) instanceof MapFragment);
    }

    @Test
    public void tripForNowIsRequestedAndTheDriverScreenOpens() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        confirmScreen(home);
        assertEquals("Street at 7.0700 125.6100,Davao,Davao del Sur,Philippines", text(screen(home), R.id.confirm_tv_pickup));
        Spinner types = (Spinner) home.findViewById(R.id.spVehicleType_signup);
        // The third type, index 2, is "SUV".
        assertEquals("SUV", types.getAdapter().getItem(2));
        types.setSelection(2);
        // Forces token renewal before the request.
        preference.setTimeWhenTokenStored(0);
        click(home.findViewById(R.id.confirm_btn_req));
        awaitShown(home, DriverMapFragment.class);
        assertTrue(trip().getIdTrip() > 0);
        // A trip for now carries an empty date.
        assertEquals("", trip().getDate());
        // The pickup latitude is also copied into its own preference.
        assertEquals(trip().getPickupLatitude(), preference.getData(Constants.PREF_PICKUP_LAT));
    }

    @Test
    public void reservationGoesBackHomeAndMistakesAreExplained() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        confirmScreen(home);
        // A picked day comes with the time now, on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        // Sets a default zone whose offset makes local time 15:xx. With UTC at 9 the offset is +6
        // h, with UTC at 20 it is -5 h; both give 15.
        int hourInUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((15 - hourInUtc) * 3600000, "Afternoon"));
        try {
            touch(home.findViewById(R.id.confirm_tv_day));
            press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
            assertTrue(text(screen(home), R.id.confirm_tv_time).startsWith("15:"));
        } finally {
            // The zone is restored even if the check fails.
            TimeZone.setDefault(zone);
        }
        type(screen(home), R.id.confirm_tv_day, "5/3/2099");
        // A future date makes this a reservation, which returns to the map and clears the saved
        // pickup.
        type(screen(home), R.id.confirm_tv_time, "14:7");
        click(home.findViewById(R.id.confirm_btn_req));
        awaitShown(home, MapFragment.class);
        assertEquals(null, trip().getPickupAddress());

        // No pickup address yet: the confirm screen says so and sends nothing.
        click(home.findViewById(R.id.map_btn_rqst));
        awaitShown(home, ConfirmFragment.class);
        // Overwrites the saved trip with an empty pickup address, the case checked below.
        preference.settripModel("{\"PickupAddress\":\"\",\"PickupLatitude\":\"7\",\"PickupLongitude\":\"125\"}");
        click(home.findViewById(R.id.confirm_btn_req));
        assertEquals("Empty pickup address", alertMessage());
    }

    @Test
    public void pickupAndDropOffFieldsOpenTheMapInTheirMode() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        confirmScreen(home);
        // Opening a field's map must push one back-stack entry, so Back returns to confirm.
        int entries = home.getSupportFragmentManager().getBackStackEntryCount();
        touch(home.findViewById(R.id.confirm_tv_dropoff));
        awaitShown(home, MapFragment.class);
        assertEquals(entries + 1, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("2", shown(home).getArguments().getString("mode"));
        // In drop-off mode the view driver_map_tv_searching is expected visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.driver_map_tv_searching).getVisibility());
        typeAddress(home, PlaceBook.PLACE);
        awaitPickupText(home, PlaceBook.PLACE);
        assertEquals(PlaceBook.PLACE, trip().getDropoffAddress());
        // Choosing a drop-off leaves the saved pickup as it was.
        assertEquals("Street at 7.0700 125.6100,Davao,Davao del Sur,Philippines", trip().getPickupAddress());

        confirmScreen(home);
        assertTrue(text(screen(home), R.id.confirm_tv_dropoff).startsWith(PlaceBook.PLACE));
        entries = home.getSupportFragmentManager().getBackStackEntryCount();
        touch(home.findViewById(R.id.confirm_tv_pickup));
        awaitShown(home, MapFragment.class);
        assertEquals(entries + 1, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("1", shown(home).getArguments().getString("mode"));
        // Opening the pickup map clears the drop-off mode flag.
        assertFalse(preference.getIsDropOffLocation());
    }

    @Test
    public void favouriteIsNamedShownAndAddedAfterTheRequest() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        shadowOf(home).clickMenuItem(R.id.action_favorite);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with no name shows favorite_name_error.
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.favorite_name_error), alertMessage());
        shadowOf(home).clickMenuItem(R.id.action_favorite);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Work");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(trip().isFavorite());
        assertEquals("Work", trip().getFavoriteName());
        // The menu icon shows the favourite drawable once the trip is marked.
        assertEquals(R.drawable.favorite_icon, shadowOf(home.getFavorite().getIcon()).getCreatedFromResId());

        confirmScreen(home);
        click(home.findViewById(R.id.confirm_btn_req));
        awaitShown(home, DriverMapFragment.class);
        // The server assigns a favourite id once the trip is requested.
        assertTrue(Integer.parseInt(trip().getFavorite_id()) > 0);

        shadowOf(home).clickMenuItem(R.id.action_favorite);
        // A second tap unmarks the favourite and empties the icon.
        assertFalse(trip().isFavorite());
        assertEquals(R.drawable.empty, shadowOf(home.getFavorite().getIcon()).getCreatedFromResId());
    }

    @Test
    public void anotherDeviceClearsThePasswordAndGoesBackToLogin() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        confirmScreen(home);
        // A different device id makes the server reply with the common_102 message.
        preference.setData(Constants.PREF_DEVICE_ID, "another-device");
        click(home.findViewById(R.id.confirm_btn_req));
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog.isShowing() && shadowOf(dialog).getMessage().toString().equals(app.getString(R.string.common_102));
            }
        });
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming it clears the password, starts LoginActivity and finishes home.
        assertEquals("", preference.getPassword());
        assertEquals(LoginActivity.class.getName(), awaitStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
