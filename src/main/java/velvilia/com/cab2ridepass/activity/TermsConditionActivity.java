/*
 * Shows terms-and-conditions text fetched from the server as HTML, authenticated with a bearer
 * token kept in preferences. init sends the request only while the stored token is younger than
 * its expiry time. If the token has expired, or the server answers with the authorization-denied
 * message, it logs in again with the saved username and password. A login reply stores the new
 * token, its lifetime and the current time in seconds, then calls init again so the terms request
 * repeats with the fresh token.
 */
package velvilia.com.cab2ridepass.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import velvilia.com.cab2ridepass.model.CommonModel;
import velvilia.com.cab2ridepass.model.LoginModel;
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
* Description: To show the terms and condition
* **************************************************************/

public class TermsConditionActivity extends AppCompatActivity implements LibPostListner {

    private Library lb;
    private TextView tvTermsCondition;
    /**
     * Differs from the terms request's code 0, so onPostResponseComplete can tell the two replies
     * apart.
     */
    private int LOGIN_CODE = 101;
    private MyPreference myPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_terms_conditions);
        // Keeps the screen on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.fragment_tag_tearms));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    private void init() {
        myPreference = new MyPreference(this);
        lb = new Library(this);
        tvTermsCondition = (TextView) findViewById(R.id.tvTermsConditionMessage);
        String postUrl = Constants.BASE_URL + "Api/Passenger/TermsAndConditions";
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();

        if (myPreference != null) {
            header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());

            if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {

                // Token age in seconds. For example, stored at 1000 and now 4000 gives an age of
                // 3000, under an expiry of 3600, so the stored token is used. At 4700 the age is
                // 3700, which triggers a new login.
                long difference = System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored();
                if (difference < myPreference.getTokenExpireTime()) {
                    // Request code 0 routes the reply to the terms branch of
                    // onPostResponseComplete.
                    new PostLibResponse(this, new CommonModel(), this, pars, header, postUrl, 0, true, true);
                } else {
                    getAuthorisedToken();
                }
            } else {
                lb.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }
        }
    }

    private void getAuthorisedToken() {
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + "Login";
            Map<String, Object> pars = new HashMap<>();
            // Password-grant login using the username and password saved by RegistrationActivity.
            pars.put("grant_type", "password");
            pars.put("application", "passenger");
            pars.put("username", myPreference.getUsername());
            pars.put("password", myPreference.getPassword());
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            new PostLibResponse(this, new LoginModel(), this, pars, postUrl, LOGIN_CODE, true, true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // super is called for every item, including home after onBackPressed has run.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (requestCode == 0) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                // The reply's data field is rendered as HTML into the text view.
                tvTermsCondition.setText(Html.fromHtml(data.data));
            }
        } else if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                Log.d("Tag", "Inner Response " + data.toString());
                myPreference.setAuthorisedToken("");
                myPreference.setAuthorisedToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                // Stored in seconds to match the division used when init computes the token's age.
                long timeStamp = System.currentTimeMillis() / 1000;
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(timeStamp);
                // Asks for the terms again with the new token.
                init();
            }
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null && obj.get("message") != null) {
                // Only this exact message triggers a new login; other errors, and bodies that are
                // not JSON, are only logged.
                if (obj.get("message").equals("Authorization has been denied for this request.")) {
                    getAuthorisedToken();
                }
            }
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }
}
