/*
 * Checks two date rules. Library.parseDateForServer turns a day/month/year hour:minute:second
 * string into the server's ISO form. The trip-history detail screen labels a trip's time as Today,
 * Tomorrow or a date, followed by a 12-hour clock. shownTime builds a reservation from JSON with
 * Gson, stamps creationDate from a Calendar, places it in TripHistoryDataHolder and opens
 * TripHistoryDetail at position 0 to read the label. at supplies times relative to the current
 * day.
 */
package velvilia.com.cab2ridepass;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvilia.passenger.R;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import velvilia.com.cab2ridepass.activity.TripHistoryDetail;
import velvilia.com.cab2ridepass.fragment.TripHistoryFragment;
import velvilia.com.cab2ridepass.model.AcceptedReservationModel;
import velvilia.com.cab2ridepass.util.Library;

/** The reservation date the server takes, and how a past trip's day and hour are shown. */
public class RulesTest extends AppTestBase {

    @Test
    public void pickedDayAndTimeBecomeTheServerDateAndNoDayMeansNow() {
        Library lb = new Library(app);
        // Reads the date day first: 5/3/2027 becomes 2027-03-05, and an unpadded 14:7 becomes
        // 14:07.
        assertEquals("2027-03-05T14:07:00", lb.parseDateForServer("5/3/2027 14:7:00"));
        // A blank date part with a midnight time gives an empty string rather than a date.
        assertEquals("", lb.parseDateForServer(" 00:00:00"));
    }

    private String shownTime(Calendar when) {
        // Formats creationDate in the default time zone with no offset, so the screen reads back
        // the same wall-clock time.
        AcceptedReservationModel.AccReservation trip = new Gson().fromJson("{\"idDisplay\":\"T00009\",\"notes\":\"Gate 2\","
                + "\"creationDate\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(when.getTime()) + "\","
                + "\"passenger\":{\"name\":\"Ann\"},\"pickupLocation\":{\"address\":\"A\"},\"dropoffLocation\":{\"address\":\"B\"}}",
                AcceptedReservationModel.AccReservation.class);
        // setData runs before the activity is built, so the detail screen finds this trip at
        // position 0.
        TripHistoryFragment.TripHistoryDataHolder.setData(trip);
        Intent intent = new Intent(app, TripHistoryDetail.class).putExtra("position", 0);
        TripHistoryDetail detail = Robolectric.buildActivity(TripHistoryDetail.class, intent).setup().get();
        // Also checks on every call that the notes and the drop-off address reach their own views.
        assertEquals("Gate 2", text(screen(detail), R.id.tvPassengerMessageTripHistoryDetail));
        assertEquals("B", text(screen(detail), R.id.tvDropOffPlaceTripHistoryDetail));
        return text(screen(detail), R.id.tvTimeTripHistoryDetail);
    }

    /**
     * Only the hour and minute are set; seconds and milliseconds stay those of now, and the label
     * shows neither.
     */
    private static Calendar at(int daysFromToday, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, daysFromToday);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    @Test
    public void tripDayIsTodayTomorrowOrTheDateOnATwelveHourClock() {
        // Hour 0 shows as 12 AM and hour 12 as 12 PM, with no leading zero on the hour.
        assertEquals("Today 12:05 AM", shownTime(at(0, 0, 5)));
        assertEquals("Today 9:30 AM", shownTime(at(0, 9, 30)));
        assertEquals("Tomorrow 12:00 PM", shownTime(at(1, 12, 0)));
        Calendar past = at(-3, 15, 45);
        // Three days back falls outside Today and Tomorrow, so the label is the yyyy-MM-dd date,
        // and 15:45 shows as 3:45 PM.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(past.getTime()) + " 3:45 PM", shownTime(past));
    }
}
