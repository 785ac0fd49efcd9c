/*
 * Shared fixture for the Robolectric tests: the first @Before tees System.out into an in-memory
 * buffer and starts a RideServer, and every @Before points Constants.BASE_URL at that server and
 * takes a fresh Application and MyPreference. Helpers act as the user or the host would, by
 * registering, granting location, delivering pushes, tapping and typing. Results come back
 * asynchronously, so tests wait through await, which idles the main looper until a condition
 * holds. codeFor reads verification codes out of the teed output, which is why the tee goes in
 * before the server is built.
 */
package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.velvilia.passenger.R;

import server.RideServer;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.activity.RegistrationActivity;
import velvilia.com.cab2ridepass.fragment.ConfirmFragment;
import velvilia.com.cab2ridepass.gcm.MyGcmListenerService;
import velvilia.com.cab2ridepass.model.RequestNewTripModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.MyPreference;

/**
 * Starts the stand-in server once on 127.0.0.1, points the app at it, and keeps what the server prints
 * (the verification codes it "texts").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static and built only while null, so one server serves every test that sees this class.
     */
    private static RideServer server;
    /**
     * Every byte written to System.out after the tee is installed, never cleared. Writes and the
     * read in codeFor both lock on it.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final Random random = new Random();

    protected Application app;
    protected MyPreference preference;
    /** Whether the host lists this app's task when a push comes. */
    protected boolean appHasTask = true;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            // The original stream is kept so the tee still echoes everything to the real console.
            final PrintStream out = System.out;
            // Autoflush is on, and each byte goes to the original stream first and then into the
            // buffer.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    out.write(b);
                    synchronized (console) {
                        console.write(b);
                    }
                }
            }, true));
            // Built after the tee so whatever the server prints from then on is captured; its port
            // is read back through port() instead of being fixed.
            server = new RideServer(0, Paths.get("stubs/server"));
        }
        // Reset before every test, so any earlier change to this mutable static is overwritten.
        Constants.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
        app = RuntimeEnvironment.getApplication();
        preference = new MyPreference(app);
    }

    /** Idles the main looper until the condition holds: server answers and background tasks come back. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Fifteen-second deadline. The loop idles before checking, so a condition that already
        // holds returns after one idle.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Fails the test with "timed out" once the deadline passes; an exception thrown by the
            // condition propagates at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives server and background threads time to progress between checks.
            Thread.sleep(10);
        }
    }

    protected static String newPhone() {
        // "+1555" followed by a seven-digit number from 1000000 to 9999999, so nextInt giving 234
        // yields "+15551000234". Numbers are random, not guaranteed distinct.
        return "+1555" + (1000000 + random.nextInt(9000000));
    }

    /** The last code the server printed for the phone. */
    protected static String codeFor(String phone) {
        String printed;
        synchronized (console) {
            // The buffer is copied under the lock so the regex scan does not race further writes.
            printed = console.toString();
        }
        // Pattern.quote is needed because the leading "+" is a regex metacharacter.
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": your verification code is (\\d+)").matcher(printed);
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** A POST straight to the server, as another device or the dispatcher would send it. */
    protected static String post(String path, String form) throws Exception {
        return post(path, form, null);
    }

    protected static String post(String path, String form, String token) throws Exception {
        // BASE_URL ends in "/", so path is appended as-is. The form body is sent unencoded, so
        // callers must encode it themselves.
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
        // With the default method, asking for the output stream turns the request into a POST.
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws for an error status, so a failed request fails the calling test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The host's part: the user allows the location permissions, and the device knows where it is. */
    protected void allowLocationAt(double latitude, double longitude) {
        // Permissions are granted before the location is set, both on the shadows, so the app
        // finds them on its first check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A passenger registered through RegistrationActivity with the code the server texted. */
    protected String registerPassenger() throws Exception {
        String phone = newPhone();
        // "+" is sent as %2B because a raw "+" in form data decodes to a space.
        post(Constants.REQUEST_CODE, "phone=" + phone.replace("+", "%2B"));
        // The code the server printed is handed in as an extra, so the activity skips the
        // code-entry step.
        Intent intent = new Intent(app, RegistrationActivity.class).putExtra("phone", phone).putExtra("code", codeFor(phone));
        RegistrationActivity register = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        type(screen(register), R.id.regi_et_fname, "Ann");
        type(screen(register), R.id.reg_et_lname, "Lee");
        click(register.findViewById(R.id.reg_btn_submit));
        // Registration is done once the activity starts another one.
        awaitStarted(register);
        return phone;
    }

    /** The home screen of a registered passenger, once the map shows where the device is. */
    protected NavigationActivity openHome(double latitude, double longitude) throws Exception {
        // Location must be in place before the activity is built so setup sees it.
        allowLocationAt(latitude, longitude);
        final NavigationActivity home = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the favourite menu item and a non-empty pickup address from the
                // location lookup.
                return home.getFavorite() != null && !text(screen(home), R.id.home_tv_pickup).isEmpty();
            }
        });
        return home;
    }

    protected static void awaitShown(final NavigationActivity home, final Class<? extends Fragment> screen) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(shown(home));
            }
        });
    }

    /** From the map's Request to the confirm screen, once its vehicle types have come. */
    protected static ConfirmFragment confirmScreen(final NavigationActivity home) throws Exception {
        click(home.findViewById(R.id.map_btn_rqst));
        awaitShown(home, ConfirmFragment.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                Spinner types = (Spinner) home.findViewById(R.id.spVehicleType_signup);
                // Four entries are expected once the vehicle types arrive from the server; an
                // empty or missing adapter keeps waiting.
                return types.getAdapter() != null && types.getAdapter().getCount() == 4;
            }
        });
        return (ConfirmFragment) shown(home);
    }

    /**
     * The host's part of a push: a notification sound, this app's task in front (or none), and the message delivered to
     * MyGcmListenerService with its data as extras.
     */
    protected void push(String... keysAndValues) {
        // Gives ShadowMediaPlayer info for the default notification sound, 500 ms long with no
        // preparation delay, so the app can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, NavigationActivity.class);
        // appHasTask decides whether the running-task list holds a NavigationActivity task or is
        // empty.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(appHasTask ? Collections.singletonList(task)
                : Collections.<ActivityManager.RunningTaskInfo>emptyList());
        Intent delivered = new Intent(app, MyGcmListenerService.class).putExtra("from", "sender");
        // Arguments pair up as key, value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) delivered.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // create, then one start command with flags 0 and start id 1, which is how the message
        // reaches the service.
        Robolectric.buildService(MyGcmListenerService.class, delivered).create().startCommand(0, 1);
        // Runs UI work the service posted, such as dialogs, before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap: a touch going down, then up. */
    protected static void touch(View view) {
        // Both events carry time 0, position (0,0) and no meta state; only the down-then-up
        // sequence matters.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected RequestNewTripModel trip() {
        // Parsed again from preferences on each call, so it always reflects the app's latest saved
        // trip.
        return new Gson().fromJson(preference.getTripModel(), RequestNewTripModel.class);
    }

    protected static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits for the next activity the given one starts, passing over permission prompts. */
    protected static Intent awaitStarted(final Activity activity) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                // Permission prompts are consumed and skipped, so the wait continues until a real
                // activity starts.
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    shadowOf(activity).getNextStartedActivity();
                    return false;
                }
                return next != null;
            }
        });
        // Consumes the intent the wait found, so the next call waits for a newer one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps a button of an alert; its listener runs from the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click listener's work is posted, so the looper is idled before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        // isShown also needs visible ancestors; either check passing lets the click through,
        // otherwise the test fails.
        assertTrue(view.isShown() || view.getVisibility() == View.VISIBLE);
        view.performClick();
    }

    protected static String text(View root, int id) {
        // Throws if the id is absent or not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The message of the newest alert on screen, progress dialogs passed over. */
    protected static String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks newest first and skips ProgressDialog, which is itself an AlertDialog, along with
        // hidden dialogs; returns null if no alert is showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static Fragment shown(FragmentActivity activity) {
        // The screen currently in the home container, or null if none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.home_frame_container);
    }
}
