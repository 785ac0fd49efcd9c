/*
 * Collects a first and last name and posts them to register the passenger. The request also
 * carries a phone number, a verification code, a platform value, the push token and the device id.
 * Phone and code arrive as the intent extras "phone" and "code" and are kept in fields until the
 * request is built. Response code 0 stores the returned data as the password and the phone as the
 * username, then opens NavigationActivity as a fresh task. Other known codes show matching alerts.
 */
package velvilia.com.cab2ridepass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import velvilia.com.cab2ridepass.customview.CustomEditTextNormal;
import velvilia.com.cab2ridepass.model.CommonModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.utilitylib.volly.LibPostListner;
import com.utilitylib.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
* **************************************************************
* Description: Registration page -> Get information from User
*
* **************************************************************/

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener, LibPostListner {

    private AppCompatButton reg_btn_submit;
    private CustomEditTextNormal regi_et_fname, reg_et_lname;
    private Library lb;
    private MyPreference preference;
    /**
     * These defaults are overwritten in onCreate by the intent extras, which are null if the
     * sender did not supply them.
     */
    private String phone = "", code = "";
    /**
     * Request tag passed to PostLibResponse and compared in onPostResponseComplete.
     */
    private static final int REGISTRATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        phone = getIntent().getStringExtra("phone");
        code = getIntent().getStringExtra("code");
        init();
    }

    private void init() {
        lb = new Library(this);
        preference = new MyPreference(this);
        reg_btn_submit = (AppCompatButton) findViewById(R.id.reg_btn_submit);
        regi_et_fname = (CustomEditTextNormal) findViewById(R.id.regi_et_fname);
        reg_et_lname = (CustomEditTextNormal) findViewById(R.id.reg_et_lname);
        reg_btn_submit.setOnClickListener(this);
    }

    private boolean validateActivity() {
        boolean valid = true;
        // Fails only when both names are blank; one filled name is enough to continue.
        if (lb.isBlank(regi_et_fname) && lb.isBlank(reg_et_lname)) {
            lb.showAlertDialog(getString(R.string.reg_valid_msg), getString(android.R.string.ok));
            valid = false;
        }
        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == reg_btn_submit) {
            if (validateActivity()) {
                performAPICall();
            }
        }
    }

    private void performAPICall() {

        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + Constants.REGISTRATION;
            Map<String, Object> pars = new HashMap<>();
            // Names are trimmed and joined with one space, so first "Ana" and a blank last name
            // give "Ana " with a trailing space. Both being blank cannot reach here, because
            // validation rejects it.
            String name = regi_et_fname.getText().toString().trim() + " " + reg_et_lname.getText().toString().trim();

            pars.put(getString(R.string.api_login_phone), phone);
            pars.put(getString(R.string.api_veri_code), code);
            pars.put(getString(R.string.api_reg_name), name);
            // Sent as the integer 2, not as a string.
            pars.put(getString(R.string.api_reg_platform), 2);
            // Read from preferences at send time, so it carries whatever token was stored before
            // the submit tap.
            pars.put(getString(R.string.api_reg_notification_token), preference.getDeviceToken());
            pars.put("deviceId", preference.getData(Constants.PREF_DEVICE_ID));

            new PostLibResponse(this, new CommonModel(), this, pars, postUrl, REGISTRATION, true, true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (requestCode == REGISTRATION) {
            CommonModel model = (CommonModel) clsGson;
            if (model != null) {
                if (model.responseCode == 0) {
                    // The returned data becomes the password. LoginActivity checks for a non-empty
                    // password to skip login, and TermsConditionActivity sends it with the
                    // username to obtain an access token.
                    preference.setPassword(model.data);
                    preference.setUsername(phone);
                    // A newly registered account is active; the map and confirm screens read this.
                    preference.setData("isSuspended", "no");
                    Intent intent = new Intent(this, NavigationActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears every earlier activity in the task,
                    // so back cannot return to the sign-up screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (model.responseCode == 10) {
                    lb.showAlertDialog(getString(R.string.login_error_phone), getString(android.R.string.ok));
                } else if (model.responseCode == 11) {
                    lb.showAlertDialog(getString(R.string.reg_error_name), getString(android.R.string.ok));
                } else if (model.responseCode == 12) {
                    lb.showAlertDialog(getString(R.string.reg_error_platform), getString(android.R.string.ok));
                } else if (model.responseCode == 13) {
                    lb.showAlertDialog(getString(R.string.veri_error_invalid_code), getString(android.R.string.ok));
                } else if (model.responseCode == 14) {
                    lb.showAlertDialog(getString(R.string.veri_error_already_used), getString(android.R.string.ok));
                }
            }
        }

    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        // A JSON body with a "message" field becomes an alert; a body that cannot be parsed is
        // only logged.
        try {
            JSONObject obj = new JSONObject(errorMessage);
            lb.showAlertDialog(obj.get("message").toString(), getString(android.R.string.ok));
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }
}
