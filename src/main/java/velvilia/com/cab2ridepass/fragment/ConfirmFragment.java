/*
 * Runs the trip confirmation screen: pickup and dropoff fields that open a map screen, day and
 * time pickers, an optional vehicle type spinner, and a request button that posts a new trip to
 * the server. The trip itself is kept as JSON in MyPreference. onResume and the request handler
 * read it back into tripModel, and successful trip and favourite responses write it again. Every
 * network call goes through PostLibResponse with a request code, and onPostResponseComplete and
 * onPostResponseError dispatch on that code. Before an authorised call, the stored token's age is
 * compared with its lifetime; when it is stale or rejected, getAuthorisedToken logs in again and
 * OLD_API_CODE can tell the login handler which call to resume. After a trip is created it may be
 * saved as a favourite, then the screen moves to a driver map for an immediate ride or back home
 * for a scheduled one.
 */
package velvilia.com.cab2ridepass.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.activity.NavigationActivity;
import velvilia.com.cab2ridepass.customview.CustomEditTextNormal;
import velvilia.com.cab2ridepass.customview.MyTextViewLight;
import velvilia.com.cab2ridepass.model.CommonModel;
import velvilia.com.cab2ridepass.model.LoginModel;
import velvilia.com.cab2ridepass.model.RequestNewTripModel;
import velvilia.com.cab2ridepass.model.VehicleTypeModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.google.gson.Gson;
import com.utilitylib.volly.LibPostListner;
import com.utilitylib.volly.PostLibResponse;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts as its own click listener, network response listener and spinner selection listener, so all
 * three kinds of callback land in the methods below and share the same fields.
 */
public class ConfirmFragment extends Fragment implements View.OnClickListener, LibPostListner,
        AdapterView.OnItemSelectedListener
{

    /**
     * Editable fields whose soft keyboard is suppressed by touch listeners; they act as tap
     * targets that open a map screen or a picker rather than accepting typing.
     */
    private CustomEditTextNormal confirm_tv_pickup, confirm_tv_day, confirm_tv_time, confirm_tv_dropoff;
    private MyTextViewLight confirm_tv_landmark;
    private AppCompatButton confirm_btn_pickup, confirm_btn_dropoff, confirm_btn_landmark, confirm_btn_day, confirm_btn_time, confirm_btn_req;
    private View view;
    private Library lb;
    private RequestNewTripModel tripModel;
    private MyPreference myPreference;
    /**
     * Kept from onCreateView because addDriverMapFragment and goToHome place the next fragment
     * into this container by its id.
     */
    private ViewGroup container;

    /**
     * Stays null until the vehicle type response arrives; the login handler uses null here to
     * decide whether the types still need loading.
     */
    private VehicleTypeModel vehicleData;
    /**
     * Spinner labels: index 0 is a placeholder and index i holds the name of vehicleData.data
     * entry i - 1, so positions are shifted by one against the data list.
     */
    private String[] vehicleTypeNames;
    private Spinner spVehicleType;


    /**
     * Each PostLibResponse call passes one of these codes, and the response and error callbacks
     * use it to know which request answered.
     */
    private final int LOGIN_CODE = 101, APIDATA = 10, FAVORITE = 11, VEHICLETYPE = 12;
    /**
     * Holds the request code to resume after a fresh login; -1 matches none of the codes, so
     * nothing is resumed.
     */
    private int OLD_API_CODE = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // myPreference is only assigned when hosted by NavigationActivity, yet onResume,
        // loadVehicleTypes and the request path all dereference it.
        if (getActivity() instanceof NavigationActivity)
        {
            myPreference = ((NavigationActivity) getActivity()).getMyPreference();
        }
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_confirmation_container, container, false);
        // The container passed in is saved because later transactions need its id after this
        // method has returned.
        this.container = container;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must run after onCreateView has stored the view field, since every findViewById here
        // goes through that field.
        initComponents();
        // Hides any soft keyboard left open by the previous screen so the confirmation fields are
        // visible on arrival.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        showBackButton();

    }

    /**
     * Logs in again with the stored username and password using a password grant; the answer comes
     * back under LOGIN_CODE, where the new token is stored and a pending call may be resumed.
     */
    private void getAuthorisedToken()
    {

        // Both checks must pass; otherwise nothing is sent and only the internet alert is shown,
        // so no login response ever arrives and no pending call resumes.
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable())
        {

            String postUrl = Constants.BASE_URL + "Login";

            Map<String, Object> pars = new HashMap<>();
            pars.put("grant_type", "password");
            pars.put("application", "passenger");
            pars.put("username", myPreference.getUsername());
            pars.put("password", myPreference.getPassword());
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));


            // The two trailing true flags are passed through to PostLibResponse unchanged here, as
            // in every other request in this fragment.
            new PostLibResponse(ConfirmFragment.this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, true, true);
        }
        else
        {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    /**
     * Turns on the action bar's up arrow; the cast is guarded, so a host that is not an
     * AppCompatActivity is left unchanged.
     */
    public void showBackButton()
    {
        if (getActivity() instanceof AppCompatActivity)
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs every time the screen comes back, for example after the map screen sets an address, so
     * the fields always show the stored trip rather than stale values.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // An empty stored string means no trip has been saved yet, so a blank model is used and
        // both address fields show its empty or null values.
        if (myPreference.getTripModel().equalsIgnoreCase(""))
        {
            tripModel = new RequestNewTripModel();
        }
        else
        {

            // Any non-empty string is parsed as RequestNewTripModel JSON; the addresses shown
            // below come from this freshly parsed copy.
            tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);

        }
        confirm_tv_pickup.setText(tripModel.getPickupAddress());
        confirm_tv_dropoff.setText(tripModel.getDropoffAddress());

        // The favourite menu item may not exist yet; when it does, its icon shows whether the
        // stored trip is marked favourite.
        if (((NavigationActivity) getActivity()).getFavorite() != null)
        {
            if (tripModel.isFavorite())
            {
                ((NavigationActivity) getActivity()).getFavorite().setIcon(R.drawable.favorite_icon);
            }
            else
            {
                ((NavigationActivity) getActivity()).getFavorite().setIcon(R.drawable.empty);
            }
        }


    }

    /**
     * Binds the views, sets the action bar title, installs touch and click listeners, then starts
     * loading vehicle types; lb is created before loadVehicleTypes, which uses it.
     */
    private void initComponents()
    {

        confirm_tv_pickup = (CustomEditTextNormal) view.findViewById(R.id.confirm_tv_pickup);
        confirm_tv_dropoff = (CustomEditTextNormal) view.findViewById(R.id.confirm_tv_dropoff);
        confirm_tv_landmark = (MyTextViewLight) view.findViewById(R.id.confirm_tv_landmark);
        confirm_tv_day = (CustomEditTextNormal) view.findViewById(R.id.confirm_tv_day);
        confirm_tv_time = (CustomEditTextNormal) view.findViewById(R.id.confirm_tv_time);

        confirm_btn_pickup = (AppCompatButton) view.findViewById(R.id.confirm_btn_pickup);
        confirm_btn_dropoff = (AppCompatButton) view.findViewById(R.id.confirm_btn_dropoff);
        confirm_btn_landmark = (AppCompatButton) view.findViewById(R.id.confirm_btn_landmark);
        confirm_btn_day = (AppCompatButton) view.findViewById(R.id.confirm_btn_day);
        confirm_btn_time = (AppCompatButton) view.findViewById(R.id.confirm_btn_time);
        confirm_btn_req = (AppCompatButton) view.findViewById(R.id.confirm_btn_req);
        spVehicleType = (Spinner) view.findViewById(R.id.spVehicleType_signup);

        lb = new Library(getActivity());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayUseLogoEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Confirmation");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The listener is attached only to the pickup field, so v is always confirm_tv_pickup here
        // and the mode is always "1".
        confirm_tv_pickup.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Switching to TYPE_NULL while the native handler runs lets the field react to the
                // touch without raising the keyboard; the original type is put back straight
                // after.
                int inType = confirm_tv_pickup.getInputType(); // backup the input type
                confirm_tv_pickup.setInputType(InputType.TYPE_NULL); // disable soft input
                confirm_tv_pickup.onTouchEvent(event); // call native handler
                confirm_tv_pickup.setInputType(inType); // restore input type


                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.beginTransaction();
                Bundle bundle = new Bundle();
                MapFragment mapFragment = new MapFragment();
                if (v == confirm_btn_pickup || v == confirm_tv_pickup)
                {
                    bundle.putString("mode", "1");
                }
                else if (v == confirm_btn_dropoff || v == confirm_tv_dropoff)
                {
                    bundle.putString("mode", "2");
                }
                else if (v == confirm_btn_landmark)
                {
                    bundle.putString("mode", "3");
                }
                mapFragment.setArguments(bundle);


                // Only ACTION_UP opens the map, so one tap causes a single replace rather than one
                // for each DOWN and MOVE event; the tag puts this screen on the back stack so Back
                // returns here.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    replaceFragmentBy(mapFragment, getString(R.string.fragment_tag_confirm));
                return true; // consume touch event

            }
        });
        // Same keyboard-free touch handling as pickup, but attached to the dropoff field, so v
        // matches confirm_tv_dropoff and the map opens with mode "2".
        confirm_tv_dropoff.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {


                FragmentManager manager = getActivity().getSupportFragmentManager();
                int inType = confirm_tv_dropoff.getInputType(); // backup the input type
                confirm_tv_dropoff.setInputType(InputType.TYPE_NULL); // disable soft input
                confirm_tv_dropoff.onTouchEvent(event); // call native handler
                confirm_tv_dropoff.setInputType(inType); // restore input type

                manager.beginTransaction();
                Bundle bundle = new Bundle();
                MapFragment mapFragment = new MapFragment();
                if (v == confirm_btn_pickup)
                {
                    bundle.putString("mode", "1");
                }
                else if (v == confirm_btn_dropoff || v == confirm_tv_dropoff)
                {
                    bundle.putString("mode", "2");
                }
                else if (v == confirm_btn_landmark)
                {
                    bundle.putString("mode", "3");
                }
                mapFragment.setArguments(bundle);

                if (event.getAction() == MotionEvent.ACTION_UP)
                    replaceFragmentBy(mapFragment, getString(R.string.fragment_tag_confirm));
                return true;
            }
        });
        // Opens a date picker on release, starting at today's date in the default time zone; the
        // chosen date is written by datePickerListener.
        confirm_tv_day.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                int inType = confirm_tv_day.getInputType(); // backup the input type

                confirm_tv_day.setInputType(InputType.TYPE_NULL); // disable soft input
                confirm_tv_day.onTouchEvent(event); // call native handler
                confirm_tv_day.setInputType(inType); // restore input type

                final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme, datePickerListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));

                // Not cancelable, so touching outside does not dismiss it; the dialog's own
                // buttons close it.
                datePicker.setCancelable(false);
                if (!datePicker.isShowing())
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        datePicker.show();

                }


                return true;
            }
        });
        // Opens a time picker on release, starting at the current hour and minute.
        confirm_tv_time.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int inType = confirm_tv_time.getInputType(); // backup the input type
                confirm_tv_time.setInputType(InputType.TYPE_NULL); // disable soft input
                confirm_tv_time.onTouchEvent(event); // call native handler
                confirm_tv_time.setInputType(inType); // restore input type

                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);

                // The false flag shows a 12-hour clock, but onTimeSet still receives hours 0 to
                // 23, so the field gets 24-hour text; minutes are not padded, so hour 9 and minute
                // 5 give "9:5".
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), R.style.DatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute)
                    {
                        confirm_tv_time.setText(selectedHour + ":" + selectedMinute);
                    }

                }, hour, minute, false);
                if (!mTimePicker.isShowing())
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        mTimePicker.show();

                }
                return true;
            }
        });

        confirm_btn_pickup.setOnClickListener(this);
        confirm_btn_dropoff.setOnClickListener(this);
        confirm_btn_landmark.setOnClickListener(this);
        confirm_btn_day.setOnClickListener(this);
        confirm_btn_time.setOnClickListener(this);
        confirm_btn_req.setOnClickListener(this);

        // Fetching the vehicle types is started here so the spinner fills while the user is still
        // choosing the other values.
        loadVehicleTypes();
    }

    /**
     * Requests the vehicle type list when the stored token is still fresh; otherwise it logs in
     * first, and the login handler calls this again while vehicleData is still null.
     */
    private void loadVehicleTypes()
    {
        // Load the vehicle types for the spinner
        String vehicleUrl = Constants.BASE_URL + Constants.VEHICLE_TYPE;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

        if (lb.isConnectingToInternet() && lb.isNetworkAvailable())
        {
            // Token age in seconds compared with its lifetime in seconds: stored at 1000 with a
            // lifetime of 3600, a request at 4000 gives 3000, which is fresh; at 5000 it gives
            // 4000 and a new login is done instead.
            if ((System.currentTimeMillis() / 1000L) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
            {
                new PostLibResponse(ConfirmFragment.this, new VehicleTypeModel(), getActivity(), pars, vehicleUrl, VEHICLETYPE, true, true);
            }
            else
            {
                getAuthorisedToken();
            }
        }
        else
        {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }


    }

    /**
     * Replaces whatever occupies home_frame_container with the given fragment; a non-null tag also
     * adds the transaction to the back stack under that tag, while null makes the change permanent
     * for Back.
     */
    private void replaceFragmentBy(Fragment fragment, String mBackStakTag)
    {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        fragmentTransaction.replace(R.id.home_frame_container, fragment, mBackStakTag);
        if (mBackStakTag != null)
        {
            fragmentTransaction.addToBackStack(mBackStakTag);
        }

        fragmentTransaction.commit();
    }

    /**
     * Checks only the pickup address, latitude and longitude, in that order, and alerts on the
     * first one that is null or empty; dropoff, date and vehicle type are optional here.
     */
    private boolean validateFragment()
    {
        boolean isValid = false;
        if (tripModel.getPickupAddress() == null || tripModel.getPickupAddress().equalsIgnoreCase(""))
        {
            lb.showAlertDialog("Empty pickup address", getString(android.R.string.ok));
        }
        else if (tripModel.getPickupLatitude() == null || tripModel.getPickupLatitude().equalsIgnoreCase(""))
        {
            lb.showAlertDialog("Empty pickup latitude", getString(android.R.string.ok));
        }
        else if (tripModel.getPickupLongitude() == null || tripModel.getPickupLongitude().equalsIgnoreCase(""))
        {
            lb.showAlertDialog("Empty pickup longitude", getString(android.R.string.ok));
        }
        else
        {
            isValid = true;
        }


        return isValid;
    }

    /**
     * Handles the buttons: pickup, dropoff and landmark open the map with modes "1", "2" and "3";
     * day and time open pickers; the request button sends the trip.
     */
    @Override
    public void onClick(View v)
    {

        // Day, time and request views fall through to the branches below; all other clicks open
        // the map.
        if (v == confirm_tv_day || v == confirm_tv_time || v == confirm_btn_day || v == confirm_btn_time ||
                v == confirm_btn_req)
        {

        }
        else
        {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction();
            Bundle bundle = new Bundle();
            MapFragment mapFragment = new MapFragment();
            if (v == confirm_btn_pickup)
            {
                bundle.putString("mode", "1");
            }
            else if (v == confirm_btn_dropoff || v == confirm_tv_dropoff)
            {
                bundle.putString("mode", "2");
            }
            else if (v == confirm_btn_landmark)
            {
                bundle.putString("mode", "3");
            }
            mapFragment.setArguments(bundle);


            // A null tag keeps this replacement off the back stack, unlike the touch listeners,
            // which add it under the confirm tag.
            replaceFragmentBy(mapFragment, null);

        }

        if (v == confirm_btn_day)
        {
            final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            // Uses the datepicker style rather than the DatePickerDialogTheme used by the touch
            // listener, and shows at once without waiting for a touch release.
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.datepicker, datePickerListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            datePicker.setCancelable(false);
            datePicker.show();


        }
        else if (v == confirm_btn_time)
        {
            Calendar mcurrentTime = Calendar.getInstance();
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);

            TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), R.style.datepicker, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute)
                {
                    confirm_tv_time.setText(selectedHour + ":" + selectedMinute);
                }

            }, hour, minute, false);
            mTimePicker.show();

        }
        else if (v == confirm_btn_req)
        {

            // The stored isSuspended flag must be exactly "no" (case ignored); any other value,
            // including an empty one, shows the suspension dialog instead of sending.
            if (myPreference.getData("isSuspended").equalsIgnoreCase("no"))
            {

                // Reloads the stored trip so addresses set on the map screens since the last
                // onResume are included.
                if (!myPreference.getTripModel().equalsIgnoreCase(""))
                    tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);
                try
                {

                    // Builds "<day text> <time>:00"; with no time picked the time part becomes
                    // "00:00:00", and with time "9:5" it becomes "9:5:00".
                    String date = confirm_tv_day.getText() + " " +
                            (confirm_tv_time.getText().toString().isEmpty() ? "00:00" : confirm_tv_time.getText().toString())
                            + ":" + "00";

                    // The server format comes from parseDateForServer; if anything here throws,
                    // the exception is only printed and tripModel keeps whatever date it already
                    // had.
                    String convertDate = lb.parseDateForServer(date).trim();
                    tripModel.setDate(convertDate);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (validateFragment())
                {
                    // With no token at all the call is queued through OLD_API_CODE and a login
                    // runs first; with a token, performAPICall still checks its age itself.
                    if (myPreference.getAuthorisedToken().equalsIgnoreCase(""))
                    {
                        OLD_API_CODE = APIDATA;
                        getAuthorisedToken();
                    }
                    else
                    {
                        performAPICall();
                    }
                }
            }
            else
            {
                showAlertDialog("User suspended", "Your account was suspended. Wait for suspension to be removed or talk with the admin.", "Ok");
            }
        }
    }

    /**
     * Plain titled alert whose button only dismisses it; on API 21 and above it uses the Material
     * light alert theme.
     */
    public void showAlertDialog(String title, String message, String naturalButtonName)
    {
        final AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= 21)
        {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else
        {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        alertDialog.show();
    }

    /**
     * Posts the new trip with a bearer token header; null trip fields are sent as empty strings,
     * and the response comes back under APIDATA.
     */
    private void performAPICall()
    {
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable())
        {
            String postUrl = Constants.BASE_URL + Constants.NEWTRIPREQUEST;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());
            pars.put("PickupAddress", tripModel.getPickupAddress() == null ? "" : tripModel.getPickupAddress());
            pars.put("PickupLatitude", tripModel.getPickupLatitude() == null ? "" : tripModel.getPickupLatitude());
            pars.put("PickupLongitude", tripModel.getPickupLongitude() == null ? "" : tripModel.getPickupLongitude());

            // The pickup coordinates are saved in preferences before the request is sent, so they
            // are stored even if the request later fails.
            myPreference.setData(Constants.PREF_PICKUP_LAT, tripModel.getPickupLatitude());
            myPreference.setData(Constants.PREF_PICKUP_LONG, tripModel.getPickupLongitude());

            pars.put("DropoffAddress", tripModel.getDropoffAddress() == null ? "" : tripModel.getDropoffAddress());
            pars.put("DropoffLatitude", tripModel.getDropoffLatitude() == null ? "" : tripModel.getDropoffLatitude());
            pars.put("DropoffLongitude", tripModel.getDropoffLongitude() == null ? "" : tripModel.getDropoffLongitude());
            pars.put("Date", tripModel.getDate() == null ? "" : tripModel.getDate());

            try
            {
                // Position 0 is the placeholder, so no type is sent; position p sends the id of
                // vehicleData.data entry p - 1, e.g. position 2 sends the id of entry 1.
                if (spVehicleType.getSelectedItemPosition() == 0)
                {
                    pars.put("VehicleType", "");
                }
                else
                {
                    pars.put("VehicleType", vehicleData.data.get(spVehicleType.getSelectedItemPosition() - 1).id);
                }
            }
            catch (Exception e)
            {
                // If the types never loaded, the spinner reports position -1 or vehicleData is
                // null, the lookup throws, and the type is sent empty instead.
                e.printStackTrace();
                pars.put("VehicleType", "");
            }
            if ((System.currentTimeMillis() / 1000L) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
            {
                new PostLibResponse(ConfirmFragment.this, new CommonModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
            }
            else
            {
                // A stale token queues this call and logs in; the login handler then calls
                // performAPICall again with the new token.
                OLD_API_CODE = APIDATA;
                getAuthorisedToken();
            }

        }
        else
        {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), getString(android.R.string.ok));
        }
    }

    /**
     * Saves the just-created trip as a favourite under its stored name; it must run after the trip
     * id has been set from the APIDATA response, since IdTrip is sent.
     */
    private void addFavorite()
    {
        String postUrl = Constants.BASE_URL + Constants.ADDFAVORITE;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        pars.put("IdTrip", tripModel.getIdTrip());
        pars.put("name", tripModel.getFavoriteName());

        header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());

        if ((System.currentTimeMillis() / 1000L) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
        {
            new PostLibResponse(ConfirmFragment.this, new CommonModel(), getActivity(), pars, header, postUrl, FAVORITE, true, true);
        }
        else
        {
            // Unlike performAPICall, no pending code is recorded here, so after this login the
            // favourite request is not resent by the login handler.
            getAuthorisedToken();
        }
    }

    /**
     * Dispatches each successful response by request code; the object is the Gson model instance
     * passed when the request was started.
     */
    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode)
    {
        Log.d("Tag", "Response " + clsGson.toString());

        if (requestCode == LOGIN_CODE)
        {
            LoginModel data = (LoginModel) clsGson;
            if (data != null)
            {
                Log.d("Tag", "Inner Response " + data.toString());
                // The new token, its lifetime and the store time in seconds are saved together, so
                // the age check elsewhere measures from this login.
                myPreference.setAuthorisedToken("");
                myPreference.setAuthorisedToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0L);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);

                // Resumes the trip request if it was queued; a queued favourite is not resent;
                // with no pending call, vehicle types are fetched if they were never loaded.
                if (OLD_API_CODE == APIDATA)
                {
                    performAPICall();
                }
                else if (OLD_API_CODE == FAVORITE)
                {
                }
                else if (vehicleData == null)
                {
                    // The types were not asked for while the token was stale.
                    loadVehicleTypes();
                }
            }

        }


        else if (requestCode == APIDATA)
        {
            CommonModel model = (CommonModel) clsGson;
            // Code 0 means the trip was created and data holds its id; codes 10 to 16 map to the
            // alerts below, and 102 uses the dialog that signs the user out.
            if (model.responseCode == 0)
            {
                // The id is parsed as a double then truncated, so a value such as "42.0" becomes
                // 42.
                tripModel.setIdTrip((int) Double.parseDouble(model.data));
                // The trip is stored with its new id before either branch, so the favourite
                // request and the next screen both see it.
                myPreference.settripModel(new Gson().toJson(tripModel));
                if (tripModel.isFavorite())
                {
                    addFavorite();
                }
                else
                {
                    addDriverMapFragment();
                }

            }
            else if (model.responseCode == 10)
            {
                lb.showAlertDialog("Passenger not found", getString(android.R.string.ok));
            }
            else if (model.responseCode == 11)
            {
                lb.showAlertDialog("Invalid vehicle type", getString(android.R.string.ok));
            }
            else if (model.responseCode == 12)
            {
                lb.showAlertDialog("Empty pickup address", getString(android.R.string.ok));
            }
            else if (model.responseCode == 13)
            {
                lb.showAlertDialog("Empty pickup latitude", getString(android.R.string.ok));
            }
            else if (model.responseCode == 14)
            {
                lb.showAlertDialog("Empty pickup longitude", getString(android.R.string.ok));
            }
            else if (model.responseCode == 15)
            {
                lb.showAlertDialog("Invalid reservation date format", getString(android.R.string.ok));
            }
            else if (model.responseCode == 16)
            {
                lb.showAlertDialog("Passenger suspended", getString(android.R.string.ok));
            }
            else if (model.responseCode == 102)
            {
                // This two-argument alert clears the password and returns to the login screen when
                // dismissed.
                showAlertDialog(getResources().getString(R.string.common_102), getString(android.R.string.ok));
            }
        }

        else if (requestCode == FAVORITE)
        {
            CommonModel model = (CommonModel) clsGson;
            if (model.responseCode == 0)
            {
                // Stores the favourite id from the response and saves the trip again before
                // leaving the screen.
                tripModel.setFavorite_id(model.data);

                myPreference.settripModel(new Gson().toJson(tripModel));
                addDriverMapFragment();

            }
            else if (model.responseCode == 10)
            {
                lb.showAlertDialog("Trip not found", getString(android.R.string.ok));
            }

        }

        else if (requestCode == VEHICLETYPE)
        {
            // A null model leaves the spinner as it was; otherwise the adapter is rebuilt from
            // scratch.
            vehicleData = (VehicleTypeModel) clsGson;

            if (vehicleData != null)
            {
                int size;
                if (vehicleData.data.size() > 0)
                {
                    // Both branches give data.size() + 1: three types give four labels, with the
                    // placeholder at index 0 and names at 1 to 3.
                    size = vehicleData.data.size() + 1;
                }
                else
                {
                    size = 1;
                }
                vehicleTypeNames = new String[size];
                vehicleTypeNames[0] = "Select vehicle type (Optional)";

                if (vehicleData.data.size() > 0)
                {
                    for (int i = 1; i < vehicleData.data.size() + 1; i++)
                    {
                        vehicleTypeNames[i] = vehicleData.data.get(i - 1).name;
                    }
                }

                // Adapter failures are printed and swallowed, leaving the spinner with its
                // previous adapter or none.
                try
                {
                    ArrayAdapter<String> vehicleTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, vehicleTypeNames);
                    vehicleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spVehicleType.setAdapter(vehicleTypeAdapter);
                    spVehicleType.setOnItemSelectedListener(this);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Shows an alert that clears the stored password and returns to the login screen.
     */
    public void showAlertDialog(String message, String naturalButtonName)
    {
        final AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= 21)
        {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else
        {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        // Cannot be dismissed by Back or an outside touch, so the button's sign-out is the only
        // way to close it.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                myPreference.setPassword("");
                getActivity().finish();
                Intent myintent = new Intent(getActivity(), LoginActivity.class);
                // CLEAR_TOP, together with finishing the current activity, keeps the user from
                // navigating back into this screen once signed out.
                myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myintent);

            }
        });

        alertDialog.show();
    }

    /**
     * An empty date means an immediate ride: this fragment is removed and a DriverMapFragment is
     * added into the same container, on the back stack under the confirm tag. Any other date
     * counts as scheduled and goes home.
     */
    private void addDriverMapFragment()
    {
        if (tripModel.getDate().equalsIgnoreCase(""))
        {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            DriverMapFragment mapFragment = new DriverMapFragment();
            transaction.addToBackStack(getString(R.string.fragment_tag_confirm));
            transaction.remove(ConfirmFragment.this);
            transaction.add(container.getId(), mapFragment);
            transaction.commit();
        }
        else
        {
            goToHome();
        }

    }

    /**
     * Returns to a fresh start: clears the whole back stack, resets the stored trip to an empty
     * model, and shows a MapFragment in pickup mode.
     */
    private void goToHome()
    {

        FragmentManager manager = getActivity().getSupportFragmentManager();
        // A null name with the inclusive flag pops every back stack entry, so Back cannot reach
        // the confirmation or map screens of the finished request.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();
        MapFragment mapFragment = new MapFragment();

        // The stored trip becomes the JSON of an empty model rather than an empty string, so the
        // next onResume parses it instead of creating a new one.
        RequestNewTripModel model = new RequestNewTripModel();
        myPreference.settripModel(new Gson().toJson(model));

        Bundle bundle = new Bundle();
        bundle.putString("mode", "1");
        mapFragment.setArguments(bundle);


        transaction.replace(container.getId(), mapFragment);
        // Removes the current views from the container straight away, before the replace
        // transaction is committed.
        container.removeAllViews();
        transaction.commit();
    }

    /**
     * Only an error whose JSON message equals the authorisation-denied text leads to a new login,
     * with the failed request code recorded for resuming; any other error is only logged.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode)
    {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        try
        {
            // A body that is not JSON, or has no message key, throws and ends up in the catch
            // below, so that request is silently dropped.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null && obj.get("message") != null
                    && obj.get("message").equals("Authorization has been denied for this request."))
            {

                OLD_API_CODE = requestCode;
                getAuthorisedToken();

            }
        }
        catch (Throwable tx)
        {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    /**
     * Fills the day field with the picked date and the time field with the current time.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
        {

            // DatePicker months start at 0, so one is added: month 0 is written as 1, giving
            // day/month/year text.
            confirm_tv_day.setText(selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear);

            Calendar today = Calendar.getInstance();

            int hour = today.get(Calendar.HOUR_OF_DAY);
            int min = today.get(Calendar.MINUTE);
            // Overwrites any earlier time with the current time, so picking a date after picking a
            // time discards the chosen time.
            confirm_tv_time.setText(hour + ":" + min);
        }
    };

    /**
     * The spinner already records the selection; performAPICall reads the position straight from
     * it when the request is sent.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        spVehicleType.setSelection(position);

        Log.d("Tag", "selected position " + spVehicleType.getSelectedItemPosition() + " " + spVehicleType.getSelectedItem());
    }

    /**
     * Nothing to reset: with no selection the position is not 0, and performAPICall's catch sends
     * an empty type.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

}
