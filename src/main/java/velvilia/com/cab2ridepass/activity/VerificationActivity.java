/*
 * Asks for the verification code sent for a phone number that arrives as an intent extra. A button
 * click checks that the field is non-empty and that the network is up. It then posts the phone,
 * the code and a stored device id to the verify endpoint through PostLibResponse. That call
 * reports back through onPostResponseComplete or onPostResponseError, tagged with VERIFICATION. On
 * success the phone and code move on to RegistrationActivity; the known error codes each show an
 * alert.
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

public class VerificationActivity extends AppCompatActivity implements View.OnClickListener, LibPostListner {
    /**
     * Request code passed with the post so that the response callback can pick the matching
     * branch.
     */
    private static final int VERIFICATION = 1;
    private AppCompatButton veri_btn_verify;
    private CustomEditTextNormal veri_et_code;
    private Library lb;
    private MyPreference myPreference;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // The same string resource serves as the extra key here and as the API parameter name. The
        // activity must be started with this extra, because calling toString on a missing value
        // throws.
        phone = getIntent().getStringExtra(getString(R.string.api_login_phone)).toString();
        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    private void init() {
        lb = new Library(this);
        myPreference = new MyPreference(this);
        veri_btn_verify = (AppCompatButton) findViewById(R.id.veri_tv_verify);
        veri_et_code = (CustomEditTextNormal) findViewById(R.id.veri_et_code);
        veri_btn_verify.setOnClickListener(this);

    }

    private boolean validateActivity() {
        // An empty code field stops the request and shows an alert instead.
        if (lb.isBlank(veri_et_code)) {
            lb.showAlertDialog(getString(R.string.veri_validate_msg), getString(android.R.string.ok));
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View v) {
        if (v == veri_btn_verify) {
            if (validateActivity()) makeAPICall();
        }
    }

    private void makeAPICall() {
        // Both connectivity checks must pass before any request is built; otherwise only the
        // internet alert appears.
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + Constants.VERIFY_CODE;
            Map<String, Object> pars = new HashMap<>();
            pars.put(getString(R.string.api_login_phone), phone);
            pars.put(getString(R.string.api_veri_code), veri_et_code.getText().toString());
            // The device id is read from preferences stored elsewhere and sent with the phone and
            // code.
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            // The response is parsed into a CommonModel and delivered to this activity's callbacks
            // with the VERIFICATION code.
            new PostLibResponse(VerificationActivity.this, new CommonModel(), this, pars, postUrl, VERIFICATION, true, true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));

        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        Log.d("Tag", "Response " + clsGson.toString());
        switch (requestCode) {
            case VERIFICATION:
                CommonModel model = (CommonModel) clsGson;
                if (model != null) {
                    // Code 0 moves on to registration, and 10, 11 and 12 each show their own
                    // message. Any other code, or a null model, does nothing visible.
                    if (model.responseCode == 0) {
                        // The verified phone and code are forwarded so that registration can send
                        // them again.
                        Intent intent = new Intent(VerificationActivity.this, RegistrationActivity.class);
                        intent.putExtra(getString(R.string.api_login_phone), phone);
                        intent.putExtra(getString(R.string.api_veri_code), veri_et_code.getText().toString());
                        startActivity(intent);
                    } else if (model.responseCode == 10) {
                        lb.showAlertDialog(getString(R.string.login_error_phone), getString(android.R.string.ok));
                    } else if (model.responseCode == 11) {
                        lb.showAlertDialog(getString(R.string.veri_error_invalid_code), getString(android.R.string.ok));
                    } else if (model.responseCode == 12) {
                        lb.showAlertDialog(getString(R.string.veri_error_already_used), getString(android.R.string.ok));
                    }
                }
                break;
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        try {
            // The error body is expected to be JSON with a "message" field. If parsing or the
            // lookup fails, the error is only logged and no alert appears.
            JSONObject obj = new JSONObject(errorMessage);
            lb.showAlertDialog(obj.get("message").toString(), getString(android.R.string.ok));
        } catch (Throwable tx) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }

}
