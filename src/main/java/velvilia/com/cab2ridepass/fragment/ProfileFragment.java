/*
 * Shows the signed-in passenger's name and phone number, fetched from the server once the view
 * exists. Each profile request carries the stored bearer token. If the token has outlived its
 * stored lifetime, or the server's error says authorization was denied, the fragment logs in again
 * with the saved username and password, stores the new token and repeats the profile request. Both
 * requests report through the same two listener callbacks, told apart by request code.
 */
package velvilia.com.cab2ridepass.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.model.LoginModel;
import velvilia.com.cab2ridepass.model.ProfileModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.utilitylib.volly.LibPostListner;
import com.utilitylib.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements LibPostListner {


    private View view;
    /**
     * Request codes passed to PostLibResponse and handed back to the callbacks, which use them to
     * tell a profile reply (0) from a login reply (101).
     */
    private int APIDATA = 0, LOGIN_CODE = 101;
    private MyPreference myPreference;
    private Library lb;
    private TextView tvNameProfile,tvMobileProfile;


    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If inflation throws, the exception is only printed and null is returned, so no view
        // exists for onViewCreated to set up.
        try {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_profile, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Sends the profile request only when the network is up and the token is still fresh;
     * otherwise it shows the no-internet alert or logs in first.
     */
    private void performAPICall() {
        final String postUrl = Constants.BASE_URL + Constants.PROFILE;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<String, String>();
        if (myPreference != null) {
            header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());
            if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
                // Token age in seconds must be below its lifetime: stored at 1000 with lifetime
                // 3600, a call at 4000 (age 3000) sends the request, while one at 4700 (age 3700)
                // logs in instead.
                if (((System.currentTimeMillis() / 1000L) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(this, new ProfileModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                } else {
                    getAuthorisedToken();
                }
            } else {
                lb.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");

            }
        }
    }

    /**
     * Logs in with the saved credentials and device id and sends no Authorization header; the
     * reply comes back under LOGIN_CODE.
     */
    private void getAuthorisedToken() {
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + "Login";
            Map<String, Object> pars = new HashMap<String, Object>();
            pars.put("grant_type", "password");
            pars.put("application", "passenger");
            pars.put("username", myPreference.getUsername());
            pars.put("password", myPreference.getPassword());
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            new PostLibResponse(this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, true, true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponent();
    }

    /**
     * The preference and helper objects must exist before performAPICall, which reads both.
     */
    private void initComponent() {
        myPreference = new MyPreference(getActivity());
        lb = new Library(getActivity());
        tvNameProfile = (TextView) view.findViewById(R.id.tvNameProfile);
        tvMobileProfile = (TextView) view.findViewById(R.id.tvMobileProfile);
        performAPICall();
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (requestCode == APIDATA) {
            ProfileModel profileModel = (ProfileModel) clsGson;
            if (profileModel != null && profileModel.success) {
                tvNameProfile.setText(profileModel.data.name);
                tvMobileProfile.setText(profileModel.data.phone);
            } else if (profileModel != null && profileModel.responseCode == 102) {
                showInvalidDeviceIdDialog(getResources().getString(R.string.common_102), getString(android.R.string.ok));
            }
        } else if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                Log.d("Tag", "Inner Response " + data.toString());
                // Saves the token with its lifetime and the current time in seconds, the values
                // the freshness check compares, so the repeated profile request goes out with the
                // new token.
                myPreference.setAuthorisedToken("");
                myPreference.setAuthorisedToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
                performAPICall();
            }
        }
    }

    /**
     * show invalid deviceID Dialog
     *
     * @param naturalButtonName - title for positive button
     */
    public void showInvalidDeviceIdDialog(String message, String naturalButtonName) {
        // The dialog cannot be cancelled, so its one button is the only way out: it clears the
        // saved password, closes the hosting activity and opens LoginActivity.
        AlertDialog.Builder alertDialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                myPreference.setPassword("");
                getActivity().finish();
                Intent myintent = new Intent(getActivity(), LoginActivity.class);
                myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myintent);
            }
        });
        alertDialog.show();
    }

    @Override
    public void onPostResponseError(String errorMessage,int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        try {
            // Only a JSON body whose message is the authorization-denied text leads to a new
            // login. A body that is not JSON, or has no message key, makes these calls throw and
            // ends in the catch.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null && obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")) {
                getAuthorisedToken();
            }
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }
}
