package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.velvilia.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.activity.TermsConditionActivity;
import velvilia.com.cab2ridepass.activity.TripHistoryDetail;
import velvilia.com.cab2ridepass.fragment.MapFragment;
import velvilia.com.cab2ridepass.fragment.ProfileFragment;
import velvilia.com.cab2ridepass.fragment.TripHistoryFragment;
import velvilia.com.cab2ridepass.model.LoginModel;
import velvilia.com.cab2ridepass.util.Constants;

/** Trip history, profile, terms; the token's age and its renewal. */
public class AccountTest extends AppTestBase {

    /** Trips asked for by this passenger on another device: straight to the server. */
    private void tripsOnServer(int from, int to) throws Exception {
        String token = new Gson().fromJson(post("Login", "grant_type=password&username=" + preference.getUsername().replace("+", "%2B")
                + "&password=" + preference.getPassword()), LoginModel.class).access_token;
        for (int i = from; i <= to; i++) {
            post(Constants.NEWTRIPREQUEST, "PickupAddress=Stop+" + i + "&PickupLatitude=7&PickupLongitude=125&Date=&VehicleType=", token);
        }
    }

    private static void openDrawerEntry(NavigationActivity home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.nav_drawer_list);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void awaitRows(final ListView trips, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return trips.getAdapter().getCount() == count;
            }
        });
    }

    private static String row(ListView trips, int position) {
        return text(trips.getAdapter().getView(position, null, trips), R.id.tvPickUpPlace_Infassigned);
    }

    @Test
    public void historyPagesNewestFirstLoadsMoreRefreshesAndOpensATrip() throws Exception {
        registerPassenger();
        tripsOnServer(1, 20);
        NavigationActivity home = openHome(7.07, 125.61);
        openDrawerEntry(home, 1);
        awaitShown(home, TripHistoryFragment.class);
        ListView trips = (ListView) home.findViewById(R.id.lvTripsHistory_drawer);
        awaitRows(trips, 20);
        assertEquals("Stop 20", row(trips, 0));
        assertEquals("Stop 1", row(trips, 19));

        tripsOnServer(21, 21);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.srlTripsHistory);
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        awaitRows(trips, 21);
        assertEquals("Stop 21", row(trips, 0));
        assertFalse(refresh.isRefreshing());

        tripsOnServer(22, 22);
        home.findViewById(R.id.tvTripsHistoryLoadMore).performClick();
        awaitRows(trips, 22);
        assertEquals("Stop 22", row(trips, 0));
        assertEquals(View.GONE, home.findViewById(R.id.rlTripsHistoryNoHistory).getVisibility());

        trips.performItemClick(null, 1, 0);
        Intent detail = awaitStarted(home);
        TripHistoryDetail shown = Robolectric.buildActivity(TripHistoryDetail.class, detail).setup().get();
        assertEquals("Stop 21", text(screen(shown), R.id.tvPickUpPlaceTripHistoryDetail));
        assertEquals("Ann Lee", text(screen(shown), R.id.tvPassengerNameTripHistoryDetail));
        assertTrue(text(screen(shown), R.id.tvTimeTripHistoryDetail).startsWith("Today "));
        assertEquals(View.GONE, shown.findViewById(R.id.llDropOfTripHistoryDetail).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.llMessageTripHistoryDetail).getVisibility());
    }

    @Test
    public void passengerWithNoTripsSeesTheEmptyPanel() throws Exception {
        registerPassenger();
        final NavigationActivity home = openHome(7.07, 125.61);
        openDrawerEntry(home, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.rlTripsHistoryNoHistory).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, home.findViewById(R.id.lvTripsHistory_drawer).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvTripsHistoryLoadMore).getVisibility());
    }

    private static void awaitProfile(final NavigationActivity home, final String phone) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.equals(text(screen(home), R.id.tvMobileProfile));
            }
        });
    }

    @Test
    public void profileRenewsAStaleOrRefusedTokenAndAFreshOneIsKept() throws Exception {
        String phone = registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        assertEquals(0, preference.getTimeWhenTokenStored());
        openDrawerEntry(home, 2);
        awaitShown(home, ProfileFragment.class);
        awaitProfile(home, phone);
        assertEquals("Ann Lee", text(screen(home), R.id.tvNameProfile));
        String token = preference.getAuthorisedToken();
        assertFalse(token.isEmpty());

        // A fresh token is used as it is.
        home.onBackPressed();
        openDrawerEntry(home, 2);
        awaitProfile(home, phone);
        assertEquals(token, preference.getAuthorisedToken());

        // One the server refuses is renewed on "Authorization has been denied".
        preference.setAuthorisedToken("refused");
        home.onBackPressed();
        openDrawerEntry(home, 2);
        awaitProfile(home, phone);
        assertNotEquals("refused", preference.getAuthorisedToken());

        openDrawerEntry(home, 0);
        awaitShown(home, MapFragment.class);
        assertEquals("1", shown(home).getArguments().getString("mode"));
    }

    @Test
    public void profileOnAnotherDeviceSendsBackToLogin() throws Exception {
        registerPassenger();
        final NavigationActivity home = openHome(7.07, 125.61);
        preference.setData(Constants.PREF_DEVICE_ID, "another-device");
        openDrawerEntry(home, 2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.common_102).equals(alertMessage());
            }
        });
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", preference.getPassword());
        assertEquals(LoginActivity.class.getName(), awaitStarted(home).getComponent().getClassName());
    }

    @Test
    public void termsShowOnFirstOpeningWithAStaleToken() throws Exception {
        registerPassenger();
        NavigationActivity home = openHome(7.07, 125.61);
        openDrawerEntry(home, 3);
        Intent intent = awaitStarted(home);
        final TermsConditionActivity terms = Robolectric.buildActivity(TermsConditionActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen(terms), R.id.tvTermsConditionMessage).contains("By booking a trip you agree");
            }
        });
    }
}
