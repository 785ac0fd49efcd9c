/*
 * Collects a country code and phone number, confirms them in a dialog, and posts them with the
 * stored device id to request a verification code. On creation it saves the device id, then asks
 * for location permission. Once permission is granted and the Play Services check passes, it
 * starts the registration service and, if a password is already stored, goes straight to
 * NavigationActivity. The server reply arrives in onPostResponseComplete, matched by REQUEST_CALL,
 * and response code 0 opens VerificationActivity with the same phone string. If permission is
 * denied, an explanatory dialog appears that can open the app's system settings page.
 */
package velvilia.com.cab2ridepass.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;

import velvilia.com.cab2ridepass.customview.CustomEditTextNormal;
import velvilia.com.cab2ridepass.customview.MyTextViewLight;
import velvilia.com.cab2ridepass.gcm.RegistrationIntentService;
import velvilia.com.cab2ridepass.model.CommonModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;
import velvilia.com.cab2ridepass.util.RunTimePermission;

import com.velvilia.passenger.R;
import com.utilitylib.volly.LibPostListner;
import com.utilitylib.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
* **************************************************************
* Description: Login page -> Get the phone number of the user
*
* **************************************************************/

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LibPostListner {


    private AppCompatButton login_btn_rqst_code;
    private CustomEditTextNormal login_et_mobile, login_et_country_code;
    private Library lb;
    private MyPreference preference;
    /**
     * Tag passed with the code request and checked in onPostResponseComplete, so only that reply
     * is handled there.
     */
    private int REQUEST_CALL = 1;
    private RunTimePermission runTimePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    private void init() {
        lb = new Library(this);
        preference = new MyPreference(this);
        // The device id must be stored before any request, because performAPICall reads it back
        // from preferences rather than from Library.
        preference.setData(Constants.PREF_DEVICE_ID, lb.getDeviceId(this));
        Log.d("Tag", "device Id " + preference.getData(Constants.PREF_DEVICE_ID));
        login_btn_rqst_code = (AppCompatButton) findViewById(R.id.login_btn_rqst_code);
        login_et_mobile = (CustomEditTextNormal) findViewById(R.id.login_et_mobile);
        login_et_country_code = (CustomEditTextNormal) findViewById(R.id.login_et_country_code);
        login_btn_rqst_code.setOnClickListener(this);


        //Request Permission
        runTimePermission = new RunTimePermission(LoginActivity.this);
        // The service start and the auto-login run only from the granted callback, so a user who
        // denies location permission stays on this screen.
        runTimePermission.requestPermission(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, new RunTimePermission.RunTimePermissionListener() {
            @Override
            public void permissionGranted() {

                // When the Play Services check fails nothing else happens: no service start and no
                // auto-login, even with a saved password.
                if (lb.checkPlayServices()) {
                    Intent intent = new Intent(LoginActivity.this, RegistrationIntentService.class);
                    startService(intent);
                    // A non-empty stored password means registration succeeded earlier, since
                    // RegistrationActivity saves it then. Login is skipped, and this activity is
                    // finished so it is not on the back stack.
                    if (!preference.getPassword().equalsIgnoreCase("")) {
                        Intent nextIntent = new Intent(LoginActivity.this, NavigationActivity.class);
                        startActivity(nextIntent);
                        finish();

                    }
                }

            }

            @Override
            public void permissionDenied() {
                setAlertMessagePermissionDenied();
            }
        });

    }

    public void setAlertMessagePermissionDenied() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.app_name));

        // HTML text rendered by Html.fromHtml below; the app name is inserted so the settings path
        // matches the label the user sees in system settings.
        String msg = "<p>Dear User, </p><p>Seems like you have <b>\"Denied\"</b> the minimum requirement permission to access more features of application.</p><p>You must have to <b>\"Allow\"</b> all permission. We will not share your data with anyone else.</p><p>Do you want to enable all requirement permission ?</p><p>Go To : Settings >> App > "+ getResources().getString(R.string.app_name) +" Permission : Allow ALL</p>";

        adb.setMessage(Html.fromHtml(msg));
        adb.setPositiveButton("Allow All", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callSettingActivity();
                dialog.dismiss();
            }
        });

        adb.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Skipped when the activity is finishing, since a dialog should not be shown over a
        // closing window.
        if (!isFinishing() && msg.length() > 0) {
            adb.show();
        } else {
            Log.v("log_tag", "either activity finish or message length is 0");
        }
    }

    private void callSettingActivity() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI with this app's package name makes the settings screen open this app's
        // own details page, where permissions can be granted.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The confirmation dialog appears only after both fields pass validation; no request is
        // sent from here directly.
        if (v == login_btn_rqst_code) {
            if (validateActivity())
                showConfirmDialog();
        }
    }

    private void showConfirmDialog() {
        final Dialog confirmationDialog = new Dialog(this);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.dialog_phone_confirmation);
        MyTextViewLight tv_desc = (MyTextViewLight) confirmationDialog.findViewById(R.id.dl_ph_tv_desc);
        // Country code and mobile are joined without a separator, e.g. "+1" and "5550100" show as
        // "+15550100", the same form later sent to the server.
        tv_desc.setText(getString(R.string.dl_phn_ver_desc) + " " + login_et_country_code.getText() + login_et_mobile.getText());

        confirmationDialog.findViewById(R.id.dl_ph_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
                // The request is sent only from the OK button; the change button just closes the
                // dialog so the user can edit the fields.
                performAPICall();
            }
        });
        confirmationDialog.findViewById(R.id.dl_ph_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
            }
        });
        confirmationDialog.show();
    }

    private boolean validateActivity() {
        boolean valid = true;
        // The country code is checked first, so at most one alert appears even when both fields
        // are empty.
        if (lb.isBlank(login_et_country_code)) {
            lb.showAlertDialog(getString(R.string.login_country_error_msg), getString(android.R.string.ok));
            valid = false;
        } else if (lb.isBlank(login_et_mobile)) {
            lb.showAlertDialog(getString(R.string.login_mobile_error_msg), getString(android.R.string.ok));
            valid = false;
        }
        return valid;
    }


    private void performAPICall() {

        // Both connectivity checks must pass; otherwise an alert is shown instead and nothing is
        // sent.
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + Constants.REQUEST_CODE;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", preference.getData(Constants.PREF_DEVICE_ID));
            // Each field is trimmed before joining, so " +1" and "5550100 " become "+15550100".
            String phone = login_et_country_code.getText().toString().trim() + login_et_mobile.getText().toString().trim();
            pars.put(getString(R.string.api_login_phone), phone);

            new PostLibResponse(this, new CommonModel(), this, pars, postUrl, REQUEST_CALL, true, true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        Log.d("Tag", "Response " + clsGson.toString());
        if (requestCode == REQUEST_CALL) {
            CommonModel model = (CommonModel) clsGson;
            if (model != null) {
                if (model.responseCode == 0) {
                    // Rebuilt from the current field text in the same way as in performAPICall,
                    // and passed under the same key name used for the request parameter.
                    String phone = login_et_country_code.getText().toString().trim() + login_et_mobile.getText().toString().trim();
                    Intent intent = new Intent(this, VerificationActivity.class);
                    intent.putExtra(getString(R.string.api_login_phone), phone);
                    startActivity(intent);
                } else if (model.responseCode == 10) {
                    lb.showAlertDialog(getString(R.string.login_error_phone), getString(android.R.string.ok));
                } else if (model.responseCode == 11) {
                    lb.showAlertDialog(getString(R.string.login_error_message), getString(android.R.string.ok));
                }
            }
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        try {
            // The error body is read as JSON with a "message" field. If parsing or the lookup
            // fails, the throwable is caught and only logged, so the user sees no alert.
            JSONObject obj = new JSONObject(errorMessage);
            lb.showAlertDialog(obj.get("message").toString(), getString(android.R.string.ok));
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }
}
