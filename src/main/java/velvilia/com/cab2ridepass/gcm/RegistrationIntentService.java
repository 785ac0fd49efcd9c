package velvilia.com.cab2ridepass.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this install's push token for the app's sender and stores it; registration sends it to the
 * server as the notification token.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            Log.d(TAG, "Push token: " + token);
            new MyPreference(this).setDeviceToken(token);
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the push token", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.REGISTRATION_COMPLETE));
    }
}
