/*
 * Walks a passenger's sign-in with Robolectric: LoginActivity's location-permission result, asking
 * for a texted code, VerificationActivity, RegistrationActivity and the push-token service. Each
 * screen is built from the Intent that the one before it started, read through awaitStarted, so a
 * test follows the app's own hand-offs. The base class supplies helpers that type into views,
 * click them, read the latest alert and post to the server directly. The direct posts set up a
 * code that is already pending or used. Replies that come back after a click are awaited rather
 * than read at once.
 */
package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.velvilia.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.activity.RegistrationActivity;
import velvilia.com.cab2ridepass.activity.VerificationActivity;
import velvilia.com.cab2ridepass.gcm.RegistrationIntentService;
import velvilia.com.cab2ridepass.util.Constants;

/** The permission gate, asking for and verifying the code, registering, the push token. */
public class SignInTest extends AppTestBase {

    /** The host's part: the user answers the permission prompt. */
    private void answerPermissions(LoginActivity login, boolean allow) {
        // Takes the last permission request the activity made, so a request must already have been
        // made when this is called.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // Builds one result per requested permission, all granted or all denied, as a single
        // answer to the prompt.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // A grant is also recorded on the application, so later permission checks agree with the
        // callback; a denial goes only through the callback.
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        // Delivers the answer as the system would, with the request's own code.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void grantingLocationStartsThePushServiceAndOpensHomeForARegisteredPassenger() throws Exception {
        // A stored password makes the passenger count as registered, so the grant is expected to
        // lead to NavigationActivity.
        preference.setPassword("stored");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        answerPermissions(login, true);
        // Reads the first service started after the grant, which must be the push registration.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NavigationActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusingLocationExplainsAndOffersTheSettings() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        answerPermissions(login, false);
        // No service is started when location is refused.
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explanation).getMessage().toString().contains("Allow ALL"));
        // The positive button must open this app's details page in the system settings and close
        // the explanation.
        press(explanation, AlertDialog.BUTTON_POSITIVE);
        Intent settings = awaitStarted(login);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(explanation.isShowing());

        // Builds a fresh LoginActivity for the second refusal, where the other button is pressed.
        answerPermissionsAgainAndRemindLater();
    }

    private void answerPermissionsAgainAndRemindLater() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        answerPermissions(login, false);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog and leaves the login screen open.
        press(explanation, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(explanation.isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void pushTokenIsMadeOnceAndStored() {
        // A one-slot array lets the receiver count completion broadcasts.
        final int[] completed = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter(Constants.REGISTRATION_COMPLETE));
        // The first run must create a token and store it.
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();
        String token = preference.getDeviceToken();
        assertFalse(token.isEmpty());
        // A second run keeps the stored token but still announces completion, which makes the
        // count 2.
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();
        assertEquals(token, preference.getDeviceToken());
        assertEquals(2, completed[0]);
    }

    @Test
    public void newPassengerSignsUpWithTheTextedCode() throws Exception {
        preference.setDeviceToken("push-token");
        final String phone = newPhone();
        // The launcher entry of the package must be LoginActivity, so the flow starts where a user
        // would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // The padded " +1 " and the local digits must be joined back into newPhone's value, as the
        // later phone extra shows.
        type(screen(login), R.id.login_et_country_code, " +1 ");
        type(screen(login), R.id.login_et_mobile, phone.substring(2));
        click(login.findViewById(R.id.login_btn_rqst_code));
        Dialog confirm = latestDialog();
        // The confirmation dialog must end with the local digits before the request goes out.
        assertTrue(text(confirm.getWindow().getDecorView(), R.id.dl_ph_tv_desc).endsWith(phone.substring(2)));
        click(confirm.findViewById(R.id.dl_ph_ok));

        Intent toVerify = awaitStarted(login);
        assertEquals(phone, toVerify.getStringExtra("phone"));
        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, toVerify).setup().get();
        // Enters the code that codeFor gives for this phone.
        type(screen(verify), R.id.veri_et_code, codeFor(phone));
        click(verify.findViewById(R.id.veri_tv_verify));

        Intent toRegister = awaitStarted(verify);
        assertEquals(RegistrationActivity.class.getName(), toRegister.getComponent().getClassName());
        // The verified code is passed on to registration, which sends it with the names.
        assertEquals(codeFor(phone), toRegister.getStringExtra("code"));
        RegistrationActivity register = Robolectric.buildActivity(RegistrationActivity.class, toRegister).setup().get();
        type(screen(register), R.id.regi_et_fname, "Ann");
        type(screen(register), R.id.reg_et_lname, "Lee");
        click(register.findViewById(R.id.reg_btn_submit));

        Intent home = awaitStarted(register);
        assertEquals(NavigationActivity.class.getName(), home.getComponent().getClassName());
        // After sign-up, the phone is stored as the username, a password is stored and the
        // passenger is not suspended.
        assertEquals(phone, preference.getUsername());
        assertFalse(preference.getPassword().isEmpty());
        assertEquals("no", preference.getData("isSuspended"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void signUpMistakesAreExplained() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, the country code is checked first; the mobile number is checked
        // next.
        click(login.findViewById(R.id.login_btn_rqst_code));
        assertEquals(login.getString(R.string.login_country_error_msg), alertMessage());
        type(screen(login), R.id.login_et_country_code, "1");
        click(login.findViewById(R.id.login_btn_rqst_code));
        assertEquals(login.getString(R.string.login_mobile_error_msg), alertMessage());

        // Letters in the number pass the local checks and the confirm dialog. The refusal only
        // arrives after the request, so it is awaited.
        type(screen(login), R.id.login_et_mobile, "555-CALL");
        click(login.findViewById(R.id.login_btn_rqst_code));
        click(latestDialog().findViewById(R.id.dl_ph_ok));
        awaitAlert(login.getString(R.string.login_error_phone));

        // An error body's "message" is shown as it came.
        Constants.BASE_URL += "missing/";
        click(login.findViewById(R.id.login_btn_rqst_code));
        click(latestDialog().findViewById(R.id.dl_ph_ok));
        awaitAlert("Authorization has been denied for this request.");
    }

    @Test
    public void wrongAndUsedCodesAreRefused() throws Exception {
        String phone = newPhone();
        // Asks for a code directly, so the verify screen has one pending. The plus is sent as %2B
        // because a bare + in a form body is read as a space.
        post(Constants.REQUEST_CODE, "phone=" + phone.replace("+", "%2B"));
        Intent intent = new Intent(app, VerificationActivity.class).putExtra("phone", phone);
        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        click(verify.findViewById(R.id.veri_tv_verify));
        assertEquals(verify.getString(R.string.veri_validate_msg), alertMessage());
        // A leading x makes the code wrong while keeping the real one inside it.
        type(screen(verify), R.id.veri_et_code, "x" + codeFor(phone));
        click(verify.findViewById(R.id.veri_tv_verify));
        awaitAlert(verify.getString(R.string.veri_error_invalid_code));

        // Registers directly with the right code, which marks it as used before the screen submits
        // it.
        post(Constants.REGISTRATION, "phone=" + phone.replace("+", "%2B") + "&code=" + codeFor(phone) + "&name=A&platform=2");
        type(screen(verify), R.id.veri_et_code, codeFor(phone));
        click(verify.findViewById(R.id.veri_tv_verify));
        awaitAlert(verify.getString(R.string.veri_error_already_used));

        Intent again = new Intent(app, RegistrationActivity.class).putExtra("phone", phone).putExtra("code", codeFor(phone));
        RegistrationActivity register = Robolectric.buildActivity(RegistrationActivity.class, again).setup().get();
        click(register.findViewById(R.id.reg_btn_submit));
        assertEquals(register.getString(R.string.reg_valid_msg), alertMessage());
        // Only the last name is filled, yet the next alert is the server's refusal, so this passes
        // the local check.
        type(screen(register), R.id.reg_et_lname, "Lee");
        click(register.findViewById(R.id.reg_btn_submit));
        awaitAlert(register.getString(R.string.veri_error_already_used));
        // A refused registration leaves no password stored.
        assertEquals("", preference.getPassword());
    }

    /**
     * Polls through await until the latest alert shows the given text, for replies that arrive
     * after the click returns.
     */
    private static void awaitAlert(final String message) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(alertMessage());
            }
        });
    }
}
