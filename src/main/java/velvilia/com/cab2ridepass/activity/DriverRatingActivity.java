package velvilia.com.cab2ridepass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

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
* Description: Rating page -> the passenger rates the driver of a completed trip
*
* **************************************************************/

public class DriverRatingActivity extends AppCompatActivity implements View.OnClickListener, LibPostListner {

    private static final int RATE = 1;
    private int LOGIN_CODE = 101;
    private RatingBar rating_bar;
    private AppCompatButton rating_btn_send;
    private Library lb;
    private MyPreference myPreference;
    private String tripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_rating);
        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getString(R.string.rating_title));
        setSupportActionBar(toolbar);
        // The driver screen puts the trip id as an int, the push notification as a String.
        tripId = String.valueOf(getIntent().getExtras().get("trip_id"));
        lb = new Library(this);
        myPreference = new MyPreference(this);
        rating_bar = (RatingBar) findViewById(R.id.rating_bar);
        rating_btn_send = (AppCompatButton) findViewById(R.id.rating_btn_send);
        rating_btn_send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == rating_btn_send) {
            if (rating_bar.getRating() == 0) {
                lb.showAlertDialog(getString(R.string.rating_empty_msg), getString(android.R.string.ok));
            } else {
                performAPICall();
            }
        }
    }

    private void performAPICall() {
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + Constants.RATE;
            Map<String, Object> pars = new HashMap<>();
            pars.put("idTrip", tripId);
            pars.put("rating", (int) rating_bar.getRating());
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());
            if ((System.currentTimeMillis() / 1000L) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                new PostLibResponse(this, new CommonModel(), this, pars, header, postUrl, RATE, true, true);
            } else {
                getAuthorisedToken();
            }
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    private void getAuthorisedToken() {
        String postUrl = Constants.BASE_URL + "Login";
        Map<String, Object> pars = new HashMap<>();
        pars.put("grant_type", "password");
        pars.put("application", "passenger");
        pars.put("username", myPreference.getUsername());
        pars.put("password", myPreference.getPassword());
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        new PostLibResponse(this, new LoginModel(), this, pars, postUrl, LOGIN_CODE, true, true);
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                myPreference.setAuthorisedToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
                performAPICall();
            }
        } else if (requestCode == RATE) {
            CommonModel model = (CommonModel) clsGson;
            if (model != null && model.responseCode == 0) {
                Intent intent = new Intent(this, NavigationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (model != null && model.responseCode == 10) {
                lb.showAlertDialog(getString(R.string.rating_trip_not_found), getString(android.R.string.ok));
            }
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage);
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj.get("message").equals("Authorization has been denied for this request.")) {
                getAuthorisedToken();
            }
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }
}
