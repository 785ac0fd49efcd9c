/*
 * Shows the details of one past trip in a screen with an Up arrow. The trip object comes from the
 * static TripHistoryFragment.TripHistoryDataHolder, not from the intent, so the list screen must
 * fill that holder before starting this activity. onCreate builds the two date formats before
 * calling init(), because init() parses the trip's creation timestamp with them. The timestamp
 * becomes a "Today"/"Tomorrow"/date label plus a 12-hour clock time. The drop-off and message rows
 * are hidden when that data is absent.
 */
package velvilia.com.cab2ridepass.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvilia.com.cab2ridepass.fragment.TripHistoryFragment;
import velvilia.com.cab2ridepass.model.AcceptedReservationModel;

import com.velvilia.passenger.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripHistoryDetail extends AppCompatActivity {
    private String hourFrom;
    private SimpleDateFormat outFormat;
    private TextView tvPassengerName;
    private TextView tvTriptime;
    private TextView tvTripPickUpLocation;
    private TextView tvTripDropOffLocation;
    private TextView tvTripPassengerMsg;
    private TextView tvTripId;
    private SimpleDateFormat sdf;
    private String minuteFrom;
    /**
     * Starts as an empty inner-class instance; it is replaced by the holder's trip only when the
     * intent carries extras.
     */
    private AcceptedReservationModel.AccReservation tripData = new AcceptedReservationModel().new AccReservation();
    private int position;
    private LinearLayout llPassengerName, llPassengerTriptime, llPassengerPickUpLocation, llPassengerDropOffLocation, llPassengerMessage, llTripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_history_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.fragment_tag_trip_history));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("position"))
                position = b.getInt("position");
            // Read only inside the extras check, so an intent without any extras leaves the empty
            // default trip in place.
            tripData = TripHistoryFragment.TripHistoryDataHolder.getData();
            if (b.containsKey("tripDetail")) {
            }
        }

        // The input pattern expects a literal 'T' between date and time with no zone, so the value
        // is read in the device's default time zone.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Must follow the format setup above, since init() parses with sdf.
        init();

    }

    private void init() {

        llPassengerName = (LinearLayout) findViewById(R.id.llNameTripHistoryDetail);
        llPassengerTriptime = (LinearLayout) findViewById(R.id.llTodayDateTripHistoryDetail);
        llPassengerPickUpLocation = (LinearLayout) findViewById(R.id.llPickUpTripHistoryDetail);
        llPassengerDropOffLocation = (LinearLayout) findViewById(R.id.llDropOfTripHistoryDetail);
        llPassengerMessage = (LinearLayout) findViewById(R.id.llMessageTripHistoryDetail);
        llTripId = (LinearLayout) findViewById(R.id.llTripIdTripHistoryDetail);

        tvPassengerName = (TextView) findViewById(R.id.tvPassengerNameTripHistoryDetail);
        tvTriptime = (TextView) findViewById(R.id.tvTimeTripHistoryDetail);
        tvTripPickUpLocation = (TextView) findViewById(R.id.tvPickUpPlaceTripHistoryDetail);
        tvTripDropOffLocation = (TextView) findViewById(R.id.tvDropOffPlaceTripHistoryDetail);
        tvTripPassengerMsg = (TextView) findViewById(R.id.tvPassengerMessageTripHistoryDetail);
        tvTripId = (TextView) findViewById(R.id.tvTripIdTripHistoryDetail);

        String newDateString = null;
        Date d = null;
        try {
            // The creation date is turned into text and parsed back into a Date, which the three
            // formatters below split apart.
            d = sdf.parse(tripData.creationDate.toString());
            outFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // These give the day as yyyy-MM-dd, the hour as two-digit 00–23 and the minute as two
            // digits, all from the same parsed Date.
            newDateString = new SimpleDateFormat("yyyy-MM-dd").format(d);
            hourFrom = new SimpleDateFormat("HH").format(d); //24 hour format
            minuteFrom = new SimpleDateFormat("mm").format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Today and tomorrow use the same yyyy-MM-dd pattern as the trip day, so comparing the
        // strings compares calendar dates.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = df.format(c.getTime());
        c.add(Calendar.DATE, 1);
        String tomorrowDate = df.format(c.getTime());
        String displayDate;
        // A trip dated today shows "Today" and one dated tomorrow shows "Tomorrow". Any other day
        // shows its yyyy-MM-dd string.
        if (todayDate.equalsIgnoreCase(newDateString.toString())) {
            displayDate = "Today";
        } else if (tomorrowDate.equalsIgnoreCase(newDateString.toString())) {
            displayDate = "Tomorrow";
        } else {
            displayDate = newDateString.toString();
        }
        // parseInt drops the hour's leading zero while the minute keeps its own, so "09" and "30"
        // show as "9:30 AM". Hour 0 is shown as 12, so "00" and "05" show as "12:05 AM".
        if (Integer.parseInt(hourFrom.toString()) < 12) {
            if (Integer.parseInt(hourFrom.toString()) == 0) {
                tvTriptime.setText(displayDate + " " + ((Integer.parseInt(hourFrom.toString())) + 12) + ":" + minuteFrom + " AM");
            } else {
                tvTriptime.setText(displayDate + " " + Integer.parseInt(hourFrom.toString()) + ":" + minuteFrom + " AM");
            }
        } else {
            // noon stays 12 PM, later hours are shifted to the 12-hour clock
            int hour = Integer.parseInt(hourFrom.toString());
            // For example, hour "15" and minute "07" give 15 - 12 = 3, which shows as "3:07 PM".
            tvTriptime.setText(displayDate + " " + (hour == 12 ? 12 : hour - 12) + ":" + minuteFrom + " PM");
        }
        // The name, pickup address and display id are always filled; only drop-off and notes are
        // conditional.
        tvPassengerName.setText(tripData.passenger.name);
        tvTripPickUpLocation.setText(tripData.pickupLocation.address);
        // Joining with an empty string passes a String, so setText never treats the value as a
        // string resource id.
        tvTripId.setText("" + tripData.idDisplay);
        if (tripData.dropoffLocation != null && !tripData.dropoffLocation.equals("")) {
            tvTripDropOffLocation.setText(tripData.dropoffLocation.address);
        } else {
            // With no drop-off, the whole labelled row is removed from the layout rather than left
            // blank.
            llPassengerDropOffLocation.setVisibility(View.GONE);
        }
        if (tripData.notes != null && !tripData.notes.equals("")) {
            tvTripPassengerMsg.setText(tripData.notes);
        } else {
            // An empty or null note hides the message row the same way.
            llPassengerMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
