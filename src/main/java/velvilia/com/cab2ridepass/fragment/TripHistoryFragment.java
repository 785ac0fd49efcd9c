/*
 * Lists the passenger's past trips in pages of COUNT records, starting at OFFSET and advancing it
 * by each page's size. The first page loads when the view is created. Later pages come from the
 * load-more label, which the scroll listener shows once the list reaches its end, and from
 * pull-to-refresh. Each page is reversed and put ahead of the trips already held. A tapped trip is
 * handed over through the TripHistoryDataHolder singleton. Token freshness, re-login and the
 * device-id dialog work as in the profile screen, with the re-login repeating the history request.
 */
package velvilia.com.cab2ridepass.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import velvilia.com.cab2ridepass.activity.LoginActivity;
import velvilia.com.cab2ridepass.activity.TripHistoryDetail;
import velvilia.com.cab2ridepass.adapter.TripHistoryListAdapter;
import velvilia.com.cab2ridepass.customview.MyTextViewLight;
import velvilia.com.cab2ridepass.model.AcceptedReservationModel;
import velvilia.com.cab2ridepass.model.LoginModel;
import velvilia.com.cab2ridepass.util.Constants;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.utilitylib.volly.LibPostListner;
import com.utilitylib.volly.PostLibResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TripHistoryFragment extends Fragment implements LibPostListner, SwipeRefreshLayout.OnRefreshListener {

    /*********************** View objects ******************************/
    private View view;
    private ListView lvTrips;
    private TripHistoryListAdapter assignedAdapter;
    private MyTextViewLight tvTripsHistoryLoadMore;
    private RelativeLayout llNoHistory;
    private SwipeRefreshLayout srlTripsHistory;

    /**
     * Request codes handed to PostLibResponse and back to onPostResponseComplete: 0 for a history
     * page, 101 for a login.
     */
    private int APIDATA = 0, LOGIN_CODE = 101;
    /**
     * Backs the adapter. It is changed only in place, never reassigned, and each change is
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<AcceptedReservationModel.AccReservation> tripHistory = new ArrayList<>();


    private MyPreference myPreference;
    /**
     * loadingMore is set while a load-more request is out and cleared by any history reply.
     * firstLoad turns true at the first history reply; until then the scroll listener never offers
     * load-more.
     */
    private boolean loadingMore = false, firstLoad = false;
    private Library lb;
    /********************** Pagination *****************************************/
    private int OFFSET = 0, COUNT = 20;

    public TripHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_trip_history, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init(){

        myPreference = new MyPreference(getActivity());
        lb = new Library(getActivity());

        lvTrips = (ListView) view.findViewById(R.id.lvTripsHistory_drawer);
        llNoHistory = (RelativeLayout) view.findViewById(R.id.rlTripsHistoryNoHistory);
        tvTripsHistoryLoadMore = (MyTextViewLight) view.findViewById(R.id.tvTripsHistoryLoadMore);
        srlTripsHistory = (SwipeRefreshLayout) view.findViewById(R.id.srlTripsHistory);
        srlTripsHistory.setOnRefreshListener(this);
        llNoHistory.setVisibility(View.GONE);
        lvTrips.setVisibility(View.VISIBLE);

        tvTripsHistoryLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingMore = true;
                performAPICall(true);
            }
        });
        assignedAdapter = new TripHistoryListAdapter(getActivity(), tripHistory, 4);
        lvTrips.setAdapter(assignedAdapter);
        lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent tripDetailIntent = new Intent(getActivity(), TripHistoryDetail.class);
                // The intent carries only the position and an origin tag; the trip itself is
                // stored in TripHistoryDataHolder just before the activity starts.
                tripDetailIntent.putExtra("position", position);
                tripDetailIntent.putExtra("isFrom", "TripHistory");

                TripHistoryDataHolder.setData(tripHistory.get(position));
                startActivity(tripDetailIntent);
            }
        });

        lvTrips.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Load-more appears when the last visible row is the last item: with first 15, 5
                // rows visible and 20 items, 15 + 5 equals 20.
                final int lastInScreen = firstVisibleItem + visibleItemCount;
                if (firstLoad && (lastInScreen == totalItemCount) && !(loadingMore)) {
                    tvTripsHistoryLoadMore.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only this first request checks connectivity here; load-more and refresh call
        // performAPICall directly.
        if (lb != null && lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            performAPICall(true);
        } else {
            lb.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }

    }


    /**
     * The flag is passed on as PostLibResponse's eighth argument; refresh passes false, and every
     * other caller passes true.
     */
    private void performAPICall(boolean flag) {
        String postUrl = Constants.BASE_URL + Constants.TRIP_HISTORY_URL;
        Map<String, Object> pars = new HashMap<>();
        pars.put("count", COUNT);
        pars.put("offset", OFFSET);
        pars.put("deviceId",myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorisedToken());

                // The token's age in seconds must be below its stored lifetime: stored at 1000
                // with lifetime 3600, a call at 4000 sends the request and one at 4700 logs in
                // instead.
                if (((System.currentTimeMillis() / 1000L) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, flag, true);
                } else {
                    getAuthorisedToken();
                }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        Log.d("Tag", "Response " + clsGson);
        if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                Log.d("Tag", "Inner Response " + data.toString());
                // Saves the new token, its lifetime and the current time in seconds, the values
                // the freshness check compares, then repeats the page request if the network is
                // up.
                myPreference.setAuthorisedToken("");
                myPreference.setAuthorisedToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
                if (lb != null && lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
                    performAPICall(true);
                } else {
                    lb.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        } else if (requestCode == APIDATA) {
            // Runs for every history reply, whatever its content, so the refresh spinner stops and
            // load-more can be offered again.
            loadingMore = false;
            srlTripsHistory.setRefreshing(false);
            if (!firstLoad) {
                firstLoad = true;
            }
            AcceptedReservationModel assignedData = (AcceptedReservationModel) clsGson;
            if (assignedData != null && assignedData.responseCode == 0) {
                Log.d("Tag", "Inner Response " + assignedData.toString() + " " + assignedData.success);
                // A non-empty page advances OFFSET by its size, is reversed and goes ahead of the
                // current list: holding [A, B] and receiving [C, D] gives [D, C, A, B]. data keeps
                // a copy of the old contents across the clear.
                if (assignedData.data.size() > 0) {
                    OFFSET += assignedData.data.size();
                    ArrayList<AcceptedReservationModel.AccReservation> data = new ArrayList<>();
                    data.addAll(tripHistory);
                    Collections.reverse(assignedData.data);
                    tripHistory.clear();
                    tripHistory.addAll(assignedData.data);
                    tripHistory.addAll(data);
                    assignedAdapter.notifyDataSetChanged();
                } else {
                    // The block below hides this view again when earlier trips are still listed.
                    llNoHistory.setVisibility(View.VISIBLE);
                }
                if (tripHistory.size() == 0) {
                    // With no trips at all the list is hidden, while the no-history view and the
                    // load-more label both show, so another page can still be requested.
                    lvTrips.setVisibility(View.GONE);
                    tvTripsHistoryLoadMore.setVisibility(View.VISIBLE);
                    llNoHistory.setVisibility(View.VISIBLE);
                } else {
                    lvTrips.setVisibility(View.VISIBLE);
                    tvTripsHistoryLoadMore.setVisibility(View.GONE);
                    llNoHistory.setVisibility(View.GONE);
                }
            } else if (assignedData != null && assignedData.responseCode == 102) {
                showInvalidDeviceIdDialog(getResources().getString(R.string.common_102), getString(android.R.string.ok));
            }
        }
    }

    /**
     * show invalid deviceID Dialog
     *
     * @param naturalButtonName - title for positive button
     */
    public void showInvalidDeviceIdDialog(String message, String naturalButtonName) {
        // The dialog cannot be cancelled; its one button clears the saved password, closes the
        // hosting activity and opens LoginActivity.
        android.app.AlertDialog.Builder alertDialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new  android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new  android.app.AlertDialog.Builder(getActivity());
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


    /**
     * Logs in with the saved credentials and device id, without an Authorization header; the reply
     * comes back under LOGIN_CODE.
     */
    private void getAuthorisedToken() {
        if (lb.isConnectingToInternet() && lb.isNetworkAvailable()) {
            String postUrl = Constants.BASE_URL + "Login";
            Map<String, Object> pars = new HashMap<>();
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
    public void onPostResponseError(String errorMessage, int requestCode) {
        Log.d("Tag", "Error Response " + errorMessage.toString());
        try {
            // Only a JSON body whose message is the authorization-denied text leads to a new
            // login. Other bodies are dropped, and non-JSON bodies end in the catch.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null && obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")) {
                getAuthorisedToken();
            }
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    @Override
    public void onRefresh() {
        performAPICall(false);
    }

    /**
     * Single-instance holder for the trip last tapped in the list; nothing here clears it, so it
     * keeps that trip until the next tap. setData and getData are static and go through INSTANCE,
     * while hasData is called on INSTANCE.
     */
    public enum TripHistoryDataHolder {
        INSTANCE;

        private AcceptedReservationModel.AccReservation mTrip;

        public boolean hasData() {
            return INSTANCE.mTrip != null;
        }

        public static void setData(AcceptedReservationModel.AccReservation trip) {
            INSTANCE.mTrip = trip;
        }

        public static AcceptedReservationModel.AccReservation getData() {
            return INSTANCE.mTrip;
        }
    }
}
