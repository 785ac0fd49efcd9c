/*
 * Shows the passenger's screen for a booked trip. It draws a map with the pickup marker and the
 * assigned car, shows the driver's name and vehicle type, and offers buttons to call the driver,
 * confirm boarding or cancel the trip. onResume builds the map and a Play services location
 * client, and registers a local broadcast receiver that reacts to trip notifications by their type
 * code. Server requests go out through PostLibResponse and come back to onPostResponseComplete,
 * keyed by request code. When the stored bearer token is too old or the server refuses it, the
 * request code is kept in OLD_API_CODE, a login stores a new token, and that request is sent
 * again. Many outcomes end in goToHome, which stores an empty trip and swaps this fragment for
 * MapFragment.
 */
package velvilia.com.cab2ridepass.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import velvilia.com.cab2ridepass.activity.DriverRatingActivity;
import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.customview.MyTextViewLight;
import velvilia.com.cab2ridepass.customview.MyTextViewMidium;
import velvilia.com.cab2ridepass.model.CommonModel;
import velvilia.com.cab2ridepass.model.DriverDetailModel;
import velvilia.com.cab2ridepass.model.LoginModel;
import velvilia.com.cab2ridepass.model.RequestNewTripModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;
import velvilia.com.cab2ridepass.util.RunTimePermission;

import com.velvilia.passenger.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.utilitylib.volly.LibPostListner;
import com.utilitylib.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is itself the listener for fused location updates, the API client's connection
 * callbacks, clicks on its three buttons and the results of network requests.
 */
public class DriverMapFragment extends Fragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, LibPostListner {
    /**
     * Request codes are handed to PostLibResponse and come back with each result, so
     * onPostResponseComplete and onPostResponseError can tell the requests apart. LOGIN_CODE marks
     * the token refresh. The other codes name the request to send again after that refresh.
     */
    private final int LOGIN_CODE = 101;
    private final int APIDATA = 10;
    private final int CANCEL_TRIP = 11;
    private final int DRIVERDATA = 12;
    private final int APIDATANOTIFICATION = 13;
    private RelativeLayout driver_map_driver;
    private RelativeLayout driver_map_vehicle_type;
    private AppCompatButton map_btn_boarded;
    private TextView map_driver_call;
    private RunTimePermission runTimePermission;
    private MyPreference myPreference;
    private MyTextViewLight driver_tv_name;
    private MyTextViewLight driver_tv_type;
    /**
     * Holds the first location fix that displayLocation got for this device. It is set only while
     * still null, so later fixes never move it. The car-arrived dialog places the car marker here.
     */
    private LatLng initial;
    private AppCompatButton frag_btn_can_trip;
    private View first_line;
    private View second_line;
    private Library lb;
    private Location mLastLocation;
    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;
    /**
     * Nothing in this class sets this flag to false. It lets onConnected and onResume start
     * location updates.
     */
    private boolean mRequestingLocationUpdates = true;

    // Location updates intervals
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    private static int FATEST_INTERVAL = 5000; // 5 sec
    private static int DISPLACEMENT = 10; // 10 meters

    // bunch of location related apis
    private LocationRequest mLocationRequest;
    private SupportMapFragment mMapFragment;
    private GoogleMap googleMap;
    private LatLng pickupLatLng;
    /**
     * Read only by the map click listener, which changes it from 1 to 2 and leaves any other value
     * as it is.
     */
    private int count = 0;
    private MyTextViewMidium driver_map_tv_searching;
    private Bundle b;
    private RequestNewTripModel tripModel;
    private Dialog tripStatusDialog;
    private Marker pin;
    private ViewGroup container;
    /**
     * -1 means no request is waiting for a new token. Otherwise it holds the request code to send
     * again once LOGIN_CODE succeeds. It is not reset after that resend.
     */
    private int OLD_API_CODE = -1;
    private View view;
    /**
     * 0 means the trip id is not known. It is set from the activity extras in onViewCreated and
     * again by every trip broadcast. While it is 0, cancelling and the rating screen use the id in
     * the stored trip model instead.
     */
    private int tripId = 0;
    private int driver_id = 0;
    private float trip_pickup_lat = 0;
    private float trip_pickup_long = 0;
    /**
     * Set before the first cancel request so that further taps send nothing. initComponents resets
     * it, so it guards once for each created view.
     */
    private boolean isCancelled = false;

    public DriverMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is a child fragment of this one. It is looked up by R.id.map first, so a map
        // fragment restored by the child manager is reused instead of being added a second time.
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mMapFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup parent;
        // A view kept from an earlier onCreateView may still hang in its old parent. It is
        // detached before a new one is inflated.
        if (view != null) {
            parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            // If inflation throws, the exception is printed and the old view is returned, which is
            // null the first time.
            view = inflater.inflate(R.layout.fragment_map_driver, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept for goToHome, which uses this container's id as the target of the fragment replace
        // and empties its views.
        this.container = container;
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents();
        showMenuButton();
        try {
            // The trip and driver ids arrive as string extras on the host activity's intent.
            // parseInt throws on a missing or non-numeric value, and the catch below stops the
            // rest. For example, trip_id "57" with no driver_id leaves tripId at 57 and driver_id
            // at 0, and no driver request is sent.
            b = getActivity().getIntent().getExtras();
            if (b != null) {
                if (b.containsKey("trip_id")) {
                    tripId = Integer.parseInt(b.getString("trip_id"));
                    driver_id = Integer.parseInt(b.getString("driver_id"));
                    // A driver id of 0 means no driver has been assigned yet, so the detail
                    // request is skipped and the searching text stays up.
                    if (driver_id != 0) {
                        getDriverDetail(driver_id + "");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the action bar's up arrow so that the drawer icon shows. It then re-syncs the static
     * drawer toggle, so NavigationActivity must have set toggle before this view is created.
     */
    public void showMenuButton() {
        // Activity has ActionBar, so change the drawer icon in ActionBar
        if (getActivity() instanceof AppCompatActivity)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Sync the drawer toggle state
        NavigationActivity.toggle.syncState();
    }

    /**
     * function to load map If map is not created it will create it for you
     */
    private void initMap() {
        runTimePermission = new RunTimePermission(getActivity());
        myPreference = new MyPreference(getActivity());
        // This flag in preferences reads "yes" while this screen is up. goToHome and both rating
        // paths set it back to "no".
        myPreference.setData("isOnDriverFragment", "yes");
        lb = new Library(getActivity());
        // Pickup coordinates come from the activity intent when it has extras, and are used only
        // if both are non-zero. Otherwise, and without extras, they come from preferences. A
        // missing or unparsable extra throws, and the catch falls back to preferences.
        b = getActivity().getIntent().getExtras();
        try {
            if (b != null) {
                trip_pickup_lat = Float.parseFloat(b.getString("pickup_location_lat"));
                trip_pickup_long = Float.parseFloat(b.getString("pickup_location_lng"));
                if (trip_pickup_lat != 0 && trip_pickup_long != 0) {
                    pickupLatLng = new LatLng(trip_pickup_lat, trip_pickup_long);

                } else {
                    pickupLatLng = new LatLng(Float.parseFloat(myPreference.getData(Constants.PREF_PICKUP_LAT)), Float.parseFloat(myPreference.getData(Constants.PREF_PICKUP_LONG)));
                }
            } else {
                pickupLatLng = new LatLng(Float.parseFloat(myPreference.getData(Constants.PREF_PICKUP_LAT)), Float.parseFloat(myPreference.getData(Constants.PREF_PICKUP_LONG)));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Here the preference values are parsed outside any try. A missing or non-numeric
            // stored pickup therefore throws out of initMap.
            pickupLatLng = new LatLng(Float.parseFloat(myPreference.getData(Constants.PREF_PICKUP_LAT)), Float.parseFloat(myPreference.getData(Constants.PREF_PICKUP_LONG)));
        }

        // The maps library must be initialised before BitmapDescriptorFactory can build the marker
        // icon below.
        MapsInitializer.initialize(getActivity().getApplicationContext());
        // getMap returns the map at once. This needs the child map fragment added in onCreate to
        // be found by R.id.map.
        googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        googleMap.setMyLocationEnabled(true);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        googleMap.addMarker(new MarkerOptions().position(pickupLatLng).icon(icon));
        // The camera jumps straight to the pickup at zoom 17. The 2000 ms animation then runs to
        // the same zoom level.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17f));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(17f), 2000, null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayUseLogoEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (count != 0) {
                    if (count == 1) {
                        count = count + 1;
                    }
                }
            }
        });
        // The client and the location request are built only on the first call. Later resumes
        // reuse them, and onStart reconnects them.
        if (mGoogleApiClient == null && checkPlayServices()) {
            buildGoogleApiClient();
            createLocationRequest();
        }
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A user-recoverable error shows the Play services dialog
        // (request code 1000), and any other error shows a toast and finishes the host activity.
        // Both of those return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 1000).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    private void initComponents() {
        // Resetting the flag here lets the cancel button work again on a newly created view.
        isCancelled = false;
        // Needed by the driver-detail request in onViewCreated, before initMap runs.
        myPreference = new MyPreference(getActivity());
        lb = new Library(getActivity());
        // This dialog is only a first value. showTripOnWayDialog and showTripCancledDialog each
        // replace it with a fully built dialog.
        tripStatusDialog = new Dialog(getActivity());
        // All lookups go through the view field, so onCreateView must have inflated the layout
        // before this runs.
        frag_btn_can_trip = (AppCompatButton) view.findViewById(R.id.frag_ntm_can_trip);
        map_btn_boarded = (AppCompatButton) view.findViewById(R.id.map_btn_boarded);
        driver_map_tv_searching = (MyTextViewMidium) view.findViewById(R.id.driver_map_tv_searching);
        driver_map_driver = (RelativeLayout) view.findViewById(R.id.driver_map_driver);
        driver_map_vehicle_type = (RelativeLayout) view.findViewById(R.id.driver_map_vehicle_type);
        first_line = view.findViewById(R.id.first_line);
        second_line = view.findViewById(R.id.second_line);
        map_driver_call = (TextView) view.findViewById(R.id.driver_tv_call);
        driver_tv_name = (MyTextViewLight) view.findViewById(R.id.driver_tv_name);
        driver_tv_type = (MyTextViewLight) view.findViewById(R.id.driver_tv_type);
        frag_btn_can_trip.setOnClickListener(this);
        map_driver_call.setOnClickListener(this);
        map_btn_boarded.setOnClickListener(this);
    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        // connect returns before the connection is made. The result comes later through
        // onConnected or onConnectionFailed on this fragment.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        // Asks for a fix about every 10 s, never more often than every 5 s, at balanced power
        // accuracy. A new fix comes only after a move of at least 10 m.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client stays null until the first initMap, so the first onStart does nothing. After
        // that it reconnects the client that onStop disconnected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initMap runs on every resume. Each time, it adds another pickup marker and creates
        // myPreference, lb and runTimePermission; it builds the API client only the first time.
        if (checkPlayServices()) {
            // Loading the map
            initMap();
        }
        // This local model shadows the tripModel field and is used only to choose the favorite
        // icon. An empty stored string means no trip is saved, so a new model with its default
        // favorite value is used.
        RequestNewTripModel tripModel;
        if (myPreference.getTripModel().
                equalsIgnoreCase("")) {
            tripModel = new RequestNewTripModel();
        } else {
            tripModel = new Gson().fromJson(myPreference
                    .getTripModel(), RequestNewTripModel.class);

        }
        // The host must be a NavigationActivity. getFavorite may return null before its menu
        // exists, so each branch checks for that.
        if (tripModel.isFavorite()) {
            if (((NavigationActivity) getActivity()).getFavorite() != null) {
                ((NavigationActivity) getActivity()).getFavorite().setIcon(R.drawable.favorite_icon);
            }
        } else {
            if (((NavigationActivity) getActivity()).getFavorite() != null) {
                ((NavigationActivity) getActivity()).getFavorite().setIcon(R.drawable.empty);
            }
        }
        // On the first resume the client has only just started connecting, so it is usually not
        // connected yet and onConnected starts the updates. On later resumes this restarts the
        // updates that onPause stopped.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        // The receiver listens for the action named by the trip_confirm string resource.
        IntentFilter iff = new IntentFilter(getString(R.string.trip_confirm));
        // The receiver only gets in-process broadcasts sent through LocalBroadcastManager with the
        // action named by R.string.trip_confirm. It is registered once, also while paused, and
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {
        // requestLocationUpdates needs a connected client. Fixes are delivered to
        // onLocationChanged on this fragment.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        }
    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        try {

            // Any exception from the removal is printed and ignored, so onPause always finishes.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces any earlier car marker, so only one car shows at a time. The panel then switches
     * from the searching text to the driver details. The driver's phone number is stored as the
     * call view's tag, and the dial intent in onClick reads it from there. googleMap must already
     * be set by initMap.
     */
    private void addDriverData(DriverDetailModel model) {
        LatLng point = new LatLng(model.data.latitude, model.data.longitude);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.car_map);
        if (pin != null) {
            pin.remove();
        }
        pin = googleMap.addMarker(new MarkerOptions().position(point).icon(icon));
        driver_map_tv_searching.setVisibility(View.GONE);
        driver_map_driver.setVisibility(View.VISIBLE);
        driver_map_vehicle_type.setVisibility(View.VISIBLE);
        first_line.setVisibility(View.VISIBLE);
        second_line.setVisibility(View.VISIBLE);
        map_driver_call.setTag(model.data.phone);
        driver_tv_name.setText(model.data.firstName + " " + model.data.lastName);
        driver_tv_type.setText(model.data.vehicleTypeName);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only a connected client. onStart reconnects it when the fragment becomes
        // visible again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the periodic location updates
        stopLocationUpdates();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onResume. Receiving stops only here, not on pause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

    }

    /**
     * Uses the Material light alert theme on API 21 and up. Its button only closes the dialog. The
     * two-argument overload below also leaves the screen through goToHome.
     */
    public void showAlertDialog(String title, String message, String naturalButtonName) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Method to display the location on UI
     */
    private void displayLocation() {
        // getLastLocation returns null when no fix is cached. In that case updates are requested,
        // if the client is connected, and a message is logged. initial is filled only from the
        // first non-null fix.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            if (initial == null) {
                initial = new LatLng(latitude, longitude);
            }
        } else {
            startLocationUpdates();
            Log.d("Tag", "(Couldn't get the location. Make sure location is enabled on the device)");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reads the cached fix first so initial can be filled before any update arrives. It then
        // starts periodic updates.
        displayLocation();
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // After a suspension it simply asks to connect again, and onConnected restarts the
        // updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("tag", connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onClick(View v) {
        // Calling takes three steps: a confirmation dialog, a runtime request for CALL_PHONE, then
        // an ACTION_CALL to "tel:" plus the tag set by addDriverData. runTimePermission is created
        // in initMap, so onResume must have run first. A denied permission does nothing.
        if (v == map_driver_call) {
            final Dialog confirmationDialog = new Dialog(getActivity());
            confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmationDialog.setContentView(R.layout.dialog_call_driver);
            confirmationDialog.findViewById(R.id.dl_ph_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmationDialog.dismiss();
                    runTimePermission.requestPermission(new String[]{Manifest.permission.CALL_PHONE
                    }, new RunTimePermission.RunTimePermissionListener() {
                        @Override
                        public void permissionGranted() {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callIntent.setData(Uri.parse("tel:" + map_driver_call.getTag()));
                            startActivity(callIntent);
                        }

                        @Override
                        public void permissionDenied() {
                        }
                    });
                }
            });
            confirmationDialog.findViewById(R.id.dl_ph_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmationDialog.dismiss();
                }
            });
            confirmationDialog.show();
        }
        // Boarding sends no request. performAPICall goes straight to goToHome.
        if (v == map_btn_boarded) {
            performAPICall();
        }

        if (v == frag_btn_can_trip) {
            // The flag is set before the request is built. Later taps are ignored even if the
            // request fails or cancelTrip finds no trip id to send.
            if (!isCancelled) {
                isCancelled = true;
                cancelTrip();
            }
        }
    }

    /**
     * get Authorised Token for every Api Call
     */
    private void getAuthorisedToken() {
        // Logs in again with the stored username and password, using the password grant for the
        // passenger application. The result comes back as LOGIN_CODE. With no network it only
        // shows an alert, so the request kept in OLD_API_CODE is not sent.
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + "Login";
            Map<String, Object> pars = new HashMap<>();
            pars.put("grant_type", "password");
            pars.put("application", "passenger");
            pars.put("username", myPreference.getUsername());
            pars.put("password", myPreference.getPassword());
            new PostLibResponse(this, new LoginModel(), getActivity(),
                    pars, postUrl, LOGIN_CODE, true, true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    private void performAPICall() {
        goToHome();
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out. OK clears the screen
     * flag, opens DriverRatingActivity and finishes the host activity. The parameter is not read.
     */
    private void showTripCompletedDialog(String tripIdd) {
        final Dialog confirmationDialog = new Dialog(getActivity());
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.dialog_boarded);
        confirmationDialog.setCancelable(false);
        TextView tvMessage = (TextView) confirmationDialog.findViewById(R.id.dl_boarded_tv_desc);
        TextView tvTitle = (TextView) confirmationDialog.findViewById(R.id.dl_boarded_tv_title);
        tvTitle.setText(getActivity().getResources().getString(R.string.app_name));
        tvMessage.setText("Your trip completed.");
        confirmationDialog.findViewById(R.id.dl_boarded_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
                myPreference.setData("isOnDriverFragment", "no");
                Intent intent = new Intent(getActivity(),
                        DriverRatingActivity.class);
                Log.d("Tag", "trip id " + tripId);
                // The extra's type depends on the source. A known tripId such as 57 goes in as the
                // int 57. Otherwise the trip model's id goes in as a string such as "57", read
                // from the field that cancelTrip loads from preferences.
                if (tripId != 0) {
                    intent.putExtra("trip_id", tripId);
                } else {
                    intent.putExtra("trip_id", tripModel.getIdTrip() + "");
                }
                startActivity(intent);
                getActivity().finish();
            }
        });
        confirmationDialog.show();
    }

    /**
     * Cannot be cancelled. Its OK button clears the trip through goToHome.
     */
    private void showCanceledByDispatcherDialog() {
        final Dialog confirmationDialog = new Dialog(getActivity());
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.dialog_boarded);
        confirmationDialog.setCancelable(false);
        TextView tvMessage = (TextView) confirmationDialog.findViewById(R.id.dl_boarded_tv_desc);
        TextView tvTitle = (TextView) confirmationDialog.findViewById(R.id.dl_boarded_tv_title);
        tvTitle.setText(getResources().getString(R.string.app_name));
        tvMessage.setText("Your trip has been canceled by dispatcher.");
        confirmationDialog.findViewById(R.id.dl_boarded_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
                goToHome();
            }
        });
        confirmationDialog.show();
    }

    private void showTripOnWayDialog(String title, String msg) {
        try {
            // tripStatusDialog is shared by this dialog and showTripCancledDialog, and made anew
            // each time, because requestWindowFeature must come before setContentView.
            tripStatusDialog = new Dialog(getActivity());
            tripStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tripStatusDialog.setContentView(R.layout.dialog_trip_cancled);
            tripStatusDialog.setCancelable(false);
            // A fully transparent window background, so only the layout's own drawing shows behind
            // the content.
            tripStatusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            TextView tvTitle = (TextView) tripStatusDialog.findViewById(R.id.tvTitle_dialogTripCancled);
            tvTitle.setText(title);
            TextView tvMessage = (TextView) tripStatusDialog.findViewById(R.id.tvMessage_dialogTripCancled);
            tvMessage.setText(msg);
            tripStatusDialog.findViewById(R.id.btOkTripCancled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The on-way notice only closes on OK and the trip screen stays.
                    // showTripCancledDialog uses the same layout but leaves through goToHome.
                    tripStatusDialog.dismiss();
                }
            });
            tripStatusDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same layout as showTripOnWayDialog into the shared tripStatusDialog field. Its OK
     * button also clears the trip and returns home.
     */
    private void showTripCancledDialog(String title, String msg) {
        try {
            tripStatusDialog = new Dialog(getActivity());
            tripStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tripStatusDialog.setContentView(R.layout.dialog_trip_cancled);
            tripStatusDialog.setCancelable(false);
            tripStatusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            TextView tvTitle = (TextView) tripStatusDialog.findViewById(R.id.tvTitle_dialogTripCancled);
            tvTitle.setText(title);
            TextView tvMessage = (TextView) tripStatusDialog.findViewById(R.id.tvMessage_dialogTripCancled);
            tvMessage.setText(msg);
            tripStatusDialog.findViewById(R.id.btOkTripCancled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripStatusDialog.dismiss();
                    goToHome();
                }
            });
            tripStatusDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other trip-end dialogs, this one is cancelable. Back closes it without calling
     * goToHome.
     */
    private void showTripExpiredDialog() {
        final Dialog confirmationDialog = new Dialog(getActivity());
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.dialog_boarded);
        TextView tvMessage = (TextView) confirmationDialog.findViewById(R.id.dl_boarded_tv_desc);
        TextView tvTitle = (TextView) confirmationDialog.findViewById(R.id.dl_boarded_tv_title);
        tvTitle.setText(getActivity().getResources().getString(R.string.app_name));
        tvMessage.setText("Your trip has been expired");
        confirmationDialog.findViewById(R.id.dl_boarded_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
                goToHome();
            }
        });
        confirmationDialog.show();
    }

    /**
     * Sends the request only while the token is fresh, comparing seconds. For example, a token
     * stored at 1000 with expires_in 3600 is used at 4500 (3500 < 3600). At 4700 (3700) it is
     * refreshed first. The result arrives as DRIVERDATA.
     */
    private void getDriverDetail(String driverID) {
        String postUrl = Constants.BASE_URL + Constants.DRIVER_DATA;
        Map<String, Object> pars = new HashMap<>();
        pars.put("IdDriver", driverID);
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());
        long unixTime = System.currentTimeMillis() / 1000L;
        long timeWhenTokenStored = myPreference.getTimeWhenTokenStored();
        long tokenExpireTime = myPreference.getTokenExpireTime();
        if (unixTime - timeWhenTokenStored < tokenExpireTime) {
            new PostLibResponse(this, new DriverDetailModel(), getActivity(),
                    pars, header, postUrl, DRIVERDATA, true, true);
        } else {
            OLD_API_CODE = DRIVERDATA;
            // Kept so the resend after login can rebuild the request. parseInt throws if driverID
            // is not numeric.
            driver_id = Integer.parseInt(driverID);
            getAuthorisedToken();
        }
    }

    /**
     * Reloads the trip model from preferences on each call. Gson returns null for an empty stored
     * string, which the null check below handles. A non-zero tripId takes priority over the
     * model's id. If both are 0, nothing is sent.
     */
    private void cancelTrip() {
        tripModel = new Gson().fromJson(myPreference
                .getTripModel(), RequestNewTripModel.class);
        String postUrl = Constants.BASE_URL + Constants.CANCEL_TRIP;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());
        long unixTime = System.currentTimeMillis() / 1000L;
        long timeWhenTokenStored = myPreference.getTimeWhenTokenStored();
        long tokenExpireTime = myPreference.getTokenExpireTime();
        if (tripId != 0) {
            pars.put("idTrip", tripId);
            // Uses the same freshness check as getDriverDetail. A stale token leads to a login
            // first, and the login result calls cancelTrip again.
            if (unixTime - timeWhenTokenStored < tokenExpireTime) {
                new PostLibResponse(this, new CommonModel(), getActivity(),
                        pars, header, postUrl, CANCEL_TRIP, true, true);
            } else {
                OLD_API_CODE = CANCEL_TRIP;
                getAuthorisedToken();
            }
        } else if (tripModel != null && tripModel.getIdTrip() != 0) {
            pars.put("idTrip", tripModel.getIdTrip());
            if (unixTime - timeWhenTokenStored < tokenExpireTime) {
                new PostLibResponse(this, new CommonModel(), getActivity(),
                        pars, header, postUrl, CANCEL_TRIP, true, true);
            } else {
                OLD_API_CODE = CANCEL_TRIP;
                getAuthorisedToken();
            }
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // Dispatches on the request code. responseCode 0 means success in every branch, 10 means
        // not found and 102 means an invalid device id.
        Log.d("Tag", "Response " + clsGson.toString());
        if (requestCode == LOGIN_CODE) {
            final LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                Log.d("Tag", "Inner Response " + data.toString());
                // Stores the new token with its lifetime and the current time in seconds, the same
                // units that getDriverDetail and cancelTrip compare.
                myPreference.setAuthorisedToken("");
                myPreference.setAuthorisedToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0l);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
                // Sends the refused request again with the new token. Any other code only gets its
                // token stored.
                if (OLD_API_CODE == APIDATA) {
                    performAPICall();

                } else if (OLD_API_CODE == CANCEL_TRIP) {
                    cancelTrip();
                } else if (OLD_API_CODE == DRIVERDATA) {
                    getDriverDetail(driver_id + "");
                }
            }
        } else if (requestCode == APIDATA) {
            final CommonModel model = (CommonModel) clsGson;
            // The two-argument showAlertDialog used for code 10 also leaves the screen through
            // goToHome when OK is pressed.
            if (model.responseCode == 0) {
                final Dialog confirmationDialog = new Dialog(getActivity());
                confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmationDialog.setContentView(R.layout.dialog_boarded);
                confirmationDialog.findViewById(R.id.dl_ph_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmationDialog.dismiss();
                        goToHome();
                    }
                });
                confirmationDialog.show();
            } else if (model.responseCode == 10) {
                showAlertDialog("Trip not found", getString(android.R.string.ok));
            }

        } else if (requestCode == APIDATANOTIFICATION) {
            final CommonModel model = (CommonModel) clsGson;
            if (model.responseCode == 0) {
                final Dialog confirmationDialog = new Dialog(getActivity());
                confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmationDialog.setContentView(R.layout.dialog_boarded);
                confirmationDialog.findViewById(R.id.dl_ph_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmationDialog.dismiss();
                        // Clears the whole back stack before opening the rating screen and
                        // finishing the host activity.
                        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        myPreference.setData("isOnDriverFragment", "no");
                        Intent intent = new Intent(getActivity(), DriverRatingActivity.class);
                        if (tripId != 0) {
                            intent.putExtra("trip_id", tripId);
                        } else {
                            intent.putExtra("trip_id", tripModel.getIdTrip() + "");
                        }
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                confirmationDialog.show();
            } else if (model.responseCode == 10) {
                showAlertDialog("Trip not found", getString(android.R.string.ok));
            } else if (model.responseCode == 102) {
                showInvalidDeviceIdDialog(getResources().getString(R.string.common_102), getString(android.R.string.ok));
            }

        } else if (requestCode == CANCEL_TRIP) {
            final CommonModel model = (CommonModel) clsGson;
            // A successful cancel returns home at once. Code 11 means the trip is already
            // completed, canceled, expired or marked no-show. Code 102 forces a new login.
            if (model.responseCode == 0) {
                goToHome();
            } else if (model.responseCode == 10) {
                showAlertDialog("Trip not found", getString(android.R.string.ok));
            } else if (model.responseCode == 11) {
                showAlertDialog("Cannot cancel completed, canceled, expired or not_show trips", getString(android.R.string.ok));
            } else if (model.responseCode == 102) {
                showInvalidDeviceIdDialog(getResources().getString(R.string.common_102), getString(android.R.string.ok));
            }
        } else if (requestCode == DRIVERDATA) {
            final DriverDetailModel model = (DriverDetailModel) clsGson;
            if (model.responseCode == 0) {
                // Success places the car marker and fills in the driver panel. The Library alert
                // for code 10 is used instead of this class's dialogs.
                addDriverData(model);
            } else if (model.responseCode == 10) {
                lb.showAlertDialog("Driver not found", getString(android.R.string.ok));
            } else if (model.responseCode == 102) {
                showInvalidDeviceIdDialog(getResources().getString(R.string.common_102), getString(android.R.string.ok));
            }
        }
    }

    /**
     * Cannot be cancelled, and OK always runs goToHome. So every "not found" result ends the trip
     * screen.
     */
    public void showAlertDialog(String message, String naturalButtonName) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(getActivity().getResources().getString(R.string.app_name));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToHome();
            }
        });
        alertDialog.show();
    }

    /**
     * Cannot be cancelled. OK clears the stored password, finishes the host activity and starts
     * LoginActivity with CLEAR_TOP, so the user must sign in again.
     */
    public void showInvalidDeviceIdDialog(String message, String naturalButtonName) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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
    public void onPostResponseError(String errorMessage, int requestCode) {
        // Only an error body whose "message" exactly matches the denial text leads to a token
        // refresh. A body that is not JSON, or has no "message" key (JSONObject.get then throws),
        // is logged by the catch. Any other message is ignored.
        Log.d("Tag", "Error Response " + errorMessage.toString());
        // {"message":"Authorization has been denied for this request."}
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null) {
                if (obj.get("message") != null) {
                    if (obj.get("message").equals("Authorization has been denied for this request.")) {
                        // Remembers which request was refused so it can be sent again once the new
                        // token arrives. After a successful login, only APIDATA, CANCEL_TRIP and
                        // DRIVERDATA are sent again; any other code just gets the token refreshed.
                        OLD_API_CODE = requestCode;
                        getAuthorisedToken();
                    }
                }
            }
        } catch (Throwable tx) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    /**
     * Clears the stored trip and returns to the main map screen
     */
    private void goToHome() {
        // Exits the trip screen by a fixed sequence. It clears the screen flag, pops every
        // back-stack entry, stores an empty trip model so later reads find no trip, and puts
        // MapFragment with mode "1" into this fragment's container. Any exception is printed and
        // the screen stays as it is.
        myPreference.setData("isOnDriverFragment", "no");
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = manager.beginTransaction();
            MapFragment mapFragment = new MapFragment();
            RequestNewTripModel model = new RequestNewTripModel();
            myPreference.settripModel(new Gson().toJson(model));
            Bundle bundle = new Bundle();
            bundle.putString("mode", "1");
            mapFragment.setArguments(bundle);
            transaction.replace(container.getId(), mapFragment);
            // Empties the container's views right away, before the transaction that swaps the
            // fragments is committed.
            container.removeAllViews();
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast receiver to get notification data
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Runs for each trip broadcast. It first raises the ring stream to its maximum volume and
        // plays the default notification sound, then parses trip_id into tripId. A missing or
        // non-numeric trip_id throws out of onReceive before any type is handled.
        @Override
        public void onReceive(Context context, Intent intent) {
            String notification_type = intent.getStringExtra("notification_type");
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
            am.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0);
            r.play();
            tripId = Integer.parseInt(intent.getStringExtra("trip_id"));
            Log.d("Tag", "in driver map noti type" + notification_type + " " + tripId);
            // The type code picks the reaction. Type 3 and any unlisted value only play the sound
            // and update tripId.
            if (notification_type.equalsIgnoreCase("0")) {//trip found
                showAlertDialog(intent.getStringExtra("title"),
                        intent.getStringExtra("message"), "Ok");
                // The accepting driver's id comes with the broadcast. Loading its details shows
                // the car and the driver panel.
                String driver_id = intent.getStringExtra("driver_id");
                Log.d("Tag", "driver accepted trip " + driver_id);
                getDriverDetail(driver_id);
            } else if (notification_type.equalsIgnoreCase("1")) {//trip on way
                showTripOnWayDialog(intent.getStringExtra("title"),
                        intent.getStringExtra("message"));
            } else if (notification_type.equalsIgnoreCase("2")) {//Car Arrived
                final Dialog confirmationDialog = new Dialog(getActivity());
                confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmationDialog.setContentView(R.layout.dialog_car_arriaved);
                confirmationDialog.findViewById(R.id.dl_ph_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmationDialog.dismiss();
                        // Once the car has arrived, the boarded button replaces the cancel button.
                        map_btn_boarded.setVisibility(View.VISIBLE);
                        frag_btn_can_trip.setVisibility(View.GONE);
                        // pin holds the car marker from addDriverData, if the driver has loaded.
                        // The new car marker is placed at initial, the first location fix that
                        // displayLocation recorded for this device, once there is one.
                        if (pin != null) {
                            pin.remove();
                        }
                        if (initial != null) {
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.car_map);
                            pin = googleMap.addMarker(new MarkerOptions().position(initial).icon(icon));
                        }
                    }
                });
                confirmationDialog.show();
            } else if (notification_type.equalsIgnoreCase("4")) {
                // The trip_id extra is passed along, but the rating screen uses tripId, which was
                // set from the same extra just above.
                showTripCompletedDialog(intent.getStringExtra("trip_id"));
            } else if (notification_type.equalsIgnoreCase("5")) {//Passenger not show
                lb.showAlertDialog("Passenger not show", "ok");
            } else if (notification_type.equalsIgnoreCase("6")) {//Canceled by dispatcher
                showCanceledByDispatcherDialog();
            } else if (notification_type.equalsIgnoreCase("7")) {//Trip expired
                showTripExpiredDialog();
            } else if (notification_type.equalsIgnoreCase("8")) {//trip cancled
                showTripCancledDialog(intent.getStringExtra("title"),
                        intent.getStringExtra("message"));
            }

        }

    };


}
