/*
 * Lets the user pick a trip's pickup or dropoff point on a map: the "mode" argument chooses which
 * ("1" pickup, "2" dropoff), the fused location client gives the starting position, and each
 * camera move is turned into an address on a background task. A trip saved as JSON in preferences
 * can replace that position and address text for the current mode. onCreate attaches the child
 * map, onViewCreated wires the views, and onResume loads the map, builds the API client once and
 * centers on the last known location; onConnected repeats the centering once the client connects.
 * The request button writes the chosen address and coordinates back into the saved trip and opens
 * the confirm screen, while the edit button and the address text open the address screen.
 * addressFlag is shared by the click handler, displayLocation and onCameraChange so that a shown
 * saved address is not overwritten by the geocoder.
 */
package velvilia.com.cab2ridepass.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.customview.MyTextViewMidium;
import velvilia.com.cab2ridepass.customview.MyTextViewRegular;
import velvilia.com.cab2ridepass.model.RequestNewTripModel;
import velvilia.com.cab2ridepass.util.MyPreference;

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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

/**
 * A simple container {@link Fragment} to display map.
 */
public class MapFragment extends Fragment implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        GoogleMap.OnCameraChangeListener {


    //region CONSTANT VARIABLE

    private static int UPDATE_INTERVAL = 10000; // 10 sec
    /**
     * Fastest delivery rate in milliseconds; this, UPDATE_INTERVAL and DISPLACEMENT are only read
     * by createLocationRequest.
     */
    private static int FATEST_INTERVAL = 5000; // 5 sec
    private static int DISPLACEMENT = 10; // 10 meters

    //endregion
    private ViewGroup container;
    /**
     * Kept across onCreateView calls, so an old view still attached to a parent is detached before
     * a new one is inflated.
     */
    private View view;
    private Location mLastLocation;
    /**
     * Point the request button saves for the current mode. It is set by a map click, by
     * displayLocation and by getAddresss on the background thread. While it is null, the request
     * button opens nothing.
     */
    private LatLng requestLatLong;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Never changed in this class, so updates start whenever the client is connected in onResume
     * or onConnected.
     */
    private boolean mRequestingLocationUpdates = true;
    private GoogleMap googleMap;
    private SupportMapFragment mMapFragment;
    private MyTextViewRegular home_tv_pickup;
    private MyTextViewMidium driver_map_tv_searching;
    private AppCompatButton home_bt_pickup_edit, map_btn_rqst;
    private ImageView map_img_cur_loc;
    private DisplayLocationTask displayLocationTask;
    private MyPreference myPreference;
    /**
     * "1" works on the pickup fields and "2" on the dropoff fields; any other value reads and
     * writes neither.
     */
    private String mode = "";

    /**
     * When false, the next onCameraChange skips geocoding and sets this back to true. This keeps a
     * saved address, shown just before the camera animates, from being replaced by the geocoded
     * one.
     */
    private boolean addressFlag = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Looks for an existing child map first, so a recreated fragment reuses it instead of
        // adding a second map.
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mMapFragment).commit();
        }

    }

    public MapFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.fragment_map_container, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.container = container;
        // Assumes arguments were set, since getArguments() is dereferenced. myPreference is taken
        // from the activity only when "mode" is present; otherwise onResume creates one.
        if (getArguments().get("mode") != null) {
            mode = getArguments().get("mode").toString();
            if (getActivity() instanceof NavigationActivity) {
                myPreference = ((NavigationActivity) getActivity()).getMyPreference();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound here, before onResume, because displayLocation and the click
        // handlers write into them.
        initComponents();
        showMenuButton();
    }

    /**
     * Loads the map from the map fragment and sets up its listeners
     */
    private void initMap() {
        MapsInitializer.initialize(getActivity().getApplicationContext());
        // initMap runs on every onResume, so the map type and listeners are set again each time
        // the fragment resumes.
        googleMap = mMapFragment.getMap();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayUseLogoEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A tap moves the camera to the tapped point, keeping the current zoom. If the saved trip
        // has coordinates for the current mode, the camera snaps back to those instead and the
        // saved address is shown. For example, in mode "1" with a saved pickup, every tap
        // recenters on that pickup.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            private double latitude, longitude;

            @Override
            public void onMapClick(LatLng point) {
                Log.d("Map", "Map clicked");
                latitude = point.latitude;
                longitude = point.longitude;
                RequestNewTripModel tripModel = null;
                // An empty stored string means no trip has been saved yet. myPreference is set in
                // onResume before any tap can arrive.
                if (!myPreference.getTripModel().equalsIgnoreCase(""))
                    tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);
                if (tripModel != null) {
                    if (mode.equalsIgnoreCase("1")) {
                        if (tripModel.getPickupLatitude() != null) {
                            latitude = Double.parseDouble(tripModel.getPickupLatitude());
                            longitude = Double.parseDouble(tripModel.getPickupLongitude());
                            home_tv_pickup.setText(tripModel.getPickupAddress());
                            // Cleared so that the camera change caused by the animation below does
                            // not geocode over the saved address.
                            addressFlag = false;
                        }

                    } else if (mode.equalsIgnoreCase("2")) {
                        if (tripModel.getDropoffLatitude() != null) {
                            latitude = Double.parseDouble(tripModel.getDropoffLatitude());
                            longitude = Double.parseDouble(tripModel.getDropoffLongitude());
                            home_tv_pickup.setText(tripModel.getDropoffAddress());
                            addressFlag = false;
                        }
                    }
                }
                requestLatLong = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), googleMap.getCameraPosition().zoom));
            }
        });
        // The camera listener is attached only after the map has loaded, so geocoding does not
        // start before the first render.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMap.setOnCameraChangeListener(MapFragment.this);
            }
        });
        // The API client and location request are built once, and only when Play services are
        // available.
        if (mGoogleApiClient == null && checkPlayServices()) {
            buildGoogleApiClient();
            createLocationRequest();
        }
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // Returns false when Play services are unusable. A recoverable error shows the system
        // dialog with request code 1000; otherwise a toast is shown and the hosting activity is
        // finished.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        1000).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    private void initComponents() {
        home_tv_pickup = (MyTextViewRegular) view.findViewById(R.id.home_tv_pickup);
        home_bt_pickup_edit = (AppCompatButton) view.findViewById(R.id.home_bt_pickup_edit);
        map_btn_rqst = (AppCompatButton) view.findViewById(R.id.map_btn_rqst);
        map_img_cur_loc = (ImageView) view.findViewById(R.id.map_img_cur_loc);
        driver_map_tv_searching = (MyTextViewMidium) view.findViewById(R.id.driver_map_tv_searching);

        home_bt_pickup_edit.setOnClickListener(this);
        home_tv_pickup.setOnClickListener(this);
        map_btn_rqst.setOnClickListener(this);
        map_img_cur_loc.setOnClickListener(this);


    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        // The fragment handles both connection callbacks. connect() returns at once, and
        // onConnected is called later.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        mGoogleApiClient.connect();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        // Combines balanced power accuracy, a 10 s interval, a 5 s fastest interval and a 10 m
        // minimum movement.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Runs on the DisplayLocationTask background thread and also stores params as requestLatLong,
     * so the last geocoded camera target becomes the request point. Any failure returns an empty
     * string, which then replaces the address text.
     */
    private String getAddresss(LatLng params) {
        String add = "";
        try {
            Log.d("MAP", params.latitude + "," + params.longitude);
            requestLatLong = params;
            Geocoder geocoder;
            List<Address> addresses;
            try {
                geocoder = new Geocoder(getActivity(), Locale.getDefault());
                // Asks for one result. With no result, reading index 0 throws and the method
                // returns an empty string. Otherwise the text is built as
                // "line,city,state,country", e.g. "12 Main St,Springfield,Ohio,United States",
                // leaving out any part the result lacks.
                addresses = geocoder.getFromLocation(params.latitude,
                        params.longitude, 1);
                add = addresses.get(0).getAddressLine(0);

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            String cityName = addresses.get(0).getLocality();
            String StateName = addresses.get(0).getAdminArea();
            String CountryName = addresses.get(0).getCountryName();
            for (String part : new String[]{cityName, StateName, CountryName})
                if (part != null) add = add + "," + part;
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            try {
                return "";
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

        }
        return add;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects after onStop's disconnect. The client is still null before the first initMap,
        // which builds and connects it itself.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters: initMap must set googleMap and myPreference must exist before
        // displayLocation uses both.
        if (checkPlayServices()) {
            initMap();
        }
        if (myPreference == null)
            myPreference = new MyPreference(getActivity());
        // On the first resume the client has only just started connecting, so updates begin from
        // onConnected instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        displayLocation();
        RequestNewTripModel tripModel;
        // The favorite menu icon follows the saved trip's favorite flag; with no saved trip, a new
        // model is used. The activity is cast to NavigationActivity without a check.
        if (myPreference.getTripModel().equalsIgnoreCase(""))
            tripModel = new RequestNewTripModel();
        else
            tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);
        if (((NavigationActivity) getActivity()).getFavorite() != null) {
            if (tripModel.isFavorite())
                ((NavigationActivity) getActivity()).getFavorite().setIcon(R.drawable.favorite_icon);
            else
                ((NavigationActivity) getActivity()).getFavorite().setIcon(R.drawable.empty);
        }
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {
        // Requests on a disconnected client are skipped. This matters because showDialogGPS also
        // calls this method.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {

        try {
            // Exceptions are logged and ignored, so onPause can call this whatever state the
            // client is in.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only a connected client; onStart reconnects it.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        stopLocationUpdates();

    }

    /**
     * Updates are received but ignored. The map recenters only through displayLocation: on resume,
     * on connect, or from the current-location button.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Method to display the location on UI
     */
    private void displayLocation() {

        // Null when no location is known yet, or before the client connects.
        mLastLocation = mGoogleApiClient != null && mGoogleApiClient.isConnected()
                ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

        // Starts from the device's last location and replaces it with the saved coordinates for
        // the current mode when they exist. Mode "1" hides the searching text and clears the
        // dropoff preference flag; mode "2" shows the text and sets the flag.
        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            RequestNewTripModel tripModel = null;
            if (!myPreference.getTripModel().equalsIgnoreCase(""))
                tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);
            if (tripModel != null) {
                if (mode.equalsIgnoreCase("1")) {
                    driver_map_tv_searching.setVisibility(View.GONE);
                    myPreference.setIsDropOffLocation(false);
                    if (tripModel.getPickupLatitude() != null) {
                        // Coordinates are stored as strings built in onClick with value + "", so
                        // parseDouble reads them back. For example, "12.5" becomes 12.5.
                        latitude = Double.parseDouble(tripModel.getPickupLatitude());
                        longitude = Double.parseDouble(tripModel.getPickupLongitude());
                        home_tv_pickup.setText(tripModel.getPickupAddress());
                        addressFlag = false;
                    }

                } else if (mode.equalsIgnoreCase("2")) {
                    driver_map_tv_searching.setVisibility(View.VISIBLE);
                    myPreference.setIsDropOffLocation(true);
                    if (tripModel.getDropoffLatitude() != null) {
                        latitude = Double.parseDouble(tripModel.getDropoffLatitude());
                        longitude = Double.parseDouble(tripModel.getDropoffLongitude());
                        home_tv_pickup.setText(tripModel.getDropoffAddress());
                        addressFlag = false;
                    }
                }
            }
            requestLatLong = new LatLng(latitude, longitude);
            // Uses a fixed zoom of 18, unlike the click handler, which keeps the current zoom.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18.0f));

            // The geocoding task started here shows the looked-up address once it finishes; it
            // is not started when a saved address was shown above.
            LatLng target = new LatLng(latitude, longitude);
            if (addressFlag) {
                displayLocationTask = new DisplayLocationTask();
                displayLocationTask.execute(target);
            }

        } else {

            Log.d("Tag", "(Couldn't get the location. Make sure location is enabled on the device)");
            // With no known location, the GPS prompt appears only when the GPS and network
            // providers are not both enabled.
            if (!checkLocationServiceON()) {
                showDialogGPS();
            }
        }
    }

    /**
     * Returns true only when both the GPS and network providers are enabled. A provider query that
     * throws counts as disabled, and with no activity the result is false.
     */
    public boolean checkLocationServiceON() {
        LocationManager lm = null;
        boolean gps_enabled = false, network_enabled = false;
        if (getActivity() != null) {
            if (lm == null)
                lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null)
                lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
        }
        return gps_enabled && network_enabled;
    }

    private void showDialogGPS() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so the user must press Enable or Ignore.
            builder.setCancelable(false);
            builder.setTitle("Enable GPS");
            builder.setMessage("Please enable GPS");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // startLocationUpdates is called right after the settings screen is launched,
                    // not after the user returns from it.
                    startActivity(new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    startLocationUpdates();
                }
            });
            builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The connection is the first point where getLastLocation can return a location, so the
     * centering done in onResume is repeated here.
     */
    @Override
    public void onConnected(Bundle arg0) {
        // Once connected with google api, get the location
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        displayLocation();
    }

    public void showMenuButton() {
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Relies on NavigationActivity's static toggle having been set by that activity.
        NavigationActivity.toggle.syncState();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnects right away; the requested updates are not started again here.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("tag", result.toString());
    }

    @Override
    public void onClick(View v) {

        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction();

        // Only a non-null fragment leads to navigation. The current-location button only recenters
        // the map, and a suspended user sees a dialog instead.
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        // Passes mode on so the address screen knows which end of the trip it edits.
        bundle.putString("mode", mode);
        if (v == home_bt_pickup_edit) {
            fragment = new AddressFragment();
            bundle.putString("address", home_tv_pickup.getText().toString());
            fragment.setArguments(bundle);
        } else if (v == map_btn_rqst) {
            // Only a stored value of "no", compared without case, counts as not suspended; any
            // other value shows the dialog.
            if (myPreference.getData("isSuspended").equalsIgnoreCase("no")) {
                RequestNewTripModel tripModel;
                if (myPreference.getTripModel().equalsIgnoreCase(""))
                    tripModel = new RequestNewTripModel();
                else
                    tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);
                // With no chosen point, nothing opens. With a mode other than "1" or "2", the
                // confirm screen opens without saving anything.
                if (requestLatLong != null) {
                    fragment = new ConfirmFragment();
                    if (mode.equalsIgnoreCase("1")) {
                        tripModel.setPickupAddress(home_tv_pickup.getText().toString());
                        // Stored as text, e.g. 12.5 + "" gives "12.5", which displayLocation later
                        // parses back.
                        tripModel.setPickupLatitude(requestLatLong.latitude + "");
                        tripModel.setPickupLongitude(requestLatLong.longitude + "");
                        myPreference.settripModel(new Gson().toJson(tripModel));
                    } else if (mode.equalsIgnoreCase("2")) {
                        tripModel.setDropoffAddress(home_tv_pickup.getText().toString());
                        tripModel.setDropoffLatitude(requestLatLong.latitude + "");
                        tripModel.setDropoffLongitude(requestLatLong.longitude + "");
                        myPreference.settripModel(new Gson().toJson(tripModel));
                    }
                }
            } else {  //alert for suspended user
                showAlertDialog("User suspended", "Your account is suspended. Wait for suspension to be removed or talk with the admin.", "Ok");
            }


        } else if (v == map_img_cur_loc) {

            displayLocation();
        } else if (v == home_tv_pickup) {
            fragment = new AddressFragment();
            bundle.putString("address", home_tv_pickup.getText().toString());
            fragment.setArguments(bundle);
        }
        if (fragment != null) {
            replaceFragmentBy(fragment, getString(R.string.fragment_tag_map));
        }

    }

    /**
     * @param title             title of dialog
     * @param message           message of dialog
     * @param naturalButtonName button name of dialog
     */
    public void showAlertDialog(String title, String message, String naturalButtonName) {
        // From Lollipop on, the dialog uses the Material light alert theme. The button's listener
        // is empty, so pressing it only closes the dialog.
        android.app.AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new android.app.AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    private void replaceFragmentBy(Fragment fragment, String mBackStakTag) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // Replaces the content of the activity's home frame. When a tag is given, the transaction
        // is also pushed onto the back stack under that tag, so Back returns to this map.
        fragmentTransaction.replace(R.id.home_frame_container, fragment, mBackStakTag);
        if (mBackStakTag != null) {
            fragmentTransaction.addToBackStack(mBackStakTag);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Called after every camera move, including the animations started by a tap and by
        // displayLocation. A false addressFlag uses up exactly one of these calls.
        LatLng target = cameraPosition.target;
        if (addressFlag) {
            displayLocationTask = new DisplayLocationTask();
            displayLocationTask.execute(target);
        } else
            addressFlag = true;
    }

    /**
     * Looks up the address on a background thread and writes the result into the address text on
     * the UI thread; a new task is started for each camera change that geocodes.
     */
    private class DisplayLocationTask extends AsyncTask<LatLng, Void, String> {
        @Override
        protected String doInBackground(LatLng... params) {
            return getAddresss(params[0]);
        }

        @Override
        protected void onPostExecute(String address) {
            home_tv_pickup.setText(address);
        }
    }
}
