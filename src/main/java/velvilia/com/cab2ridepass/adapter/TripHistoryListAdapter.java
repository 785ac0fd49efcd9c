/*
 * Supplies rows for a list of past trips, one row per trip in the list passed to the constructor.
 * getView inflates row_trip_history only when no recycled view is offered and caches its child
 * views in a Holder stored as the view's tag. Each row's status color starts from whether the trip
 * is a reservation. "Completed" and "Cancelled" statuses then override it. The trip's numeric id
 * doubles as the row id.
 */
package velvilia.com.cab2ridepass.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvilia.com.cab2ridepass.model.AcceptedReservationModel;

import com.velvilia.passenger.R;

import java.util.ArrayList;

public class TripHistoryListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's own list reference, so later
     * changes to that list show after the adapter is notified.
     */
    private ArrayList<AcceptedReservationModel.AccReservation> tripData = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    private Holder holder;
    private int fragment;

    public TripHistoryListAdapter(Context activity, ArrayList<AcceptedReservationModel.AccReservation> tripData, int fragment) {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = activity;
        this.fragment = fragment;
        this.tripData = tripData;
    }

    @Override
    public int getCount() {
        return tripData.size();
    }

    @Override
    public Object getItem(int position) {
        return tripData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The trip's id field is returned as the list row id.
        return tripData.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh Holder is made on every call, but for a recycled view it is replaced by the one
        // stored in that view's tag.
        holder = new Holder();
        final AcceptedReservationModel.AccReservation tripDetail = (AcceptedReservationModel.AccReservation) getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.row_trip_history, parent, false);
            holder.llReservation = (LinearLayout) view.findViewById(R.id.llInflator_reservation);
            holder.tvTripId = (TextView) view.findViewById(R.id.tvTripId_Infassigned);
            holder.tvPickUpPlace = (TextView) view.findViewById(R.id.tvPickUpPlace_Infassigned);
            holder.tvTripStatus = (TextView) view.findViewById(R.id.tvTripStatus_Infassigned);
            holder.tvDate = (TextView) view.findViewById(R.id.tvDate_Infassigned_Reservation);
            holder.tvTime = (TextView) view.findViewById(R.id.tvTime_Infassigned_Reservation);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // A recycled row keeps its previous state, so both the visibility and the base color must
        // be set on every call.
        if (!tripDetail.isReservation) {
            holder.llReservation.setVisibility(View.GONE);
            holder.tvTripStatus.setTextColor(Color.parseColor("#8a000000"));
        } else {
            // a recycled row may have had the reservation section hidden
            holder.llReservation.setVisibility(View.VISIBLE);
            holder.tvTripStatus.setTextColor(Color.parseColor("#f5af42"));
        }

        holder.tvTripStatus.setText(tripDetail.statusName);

        // "Completed" is matched whole and ignoring case, while "Cancelled" is a case-sensitive
        // substring match. Other statuses keep the base color set above.
        if (tripDetail.statusName.equalsIgnoreCase("Completed")) {
            holder.tvTripStatus.setTextColor(Color.parseColor("#4CAF50"));
        } else if (tripDetail.statusName.contains("Cancelled")) {
            holder.tvTripStatus.setTextColor(Color.parseColor("#bf360c"));
        }

        holder.tvTripId.setText("" + tripDetail.idDisplay);
        // Only the id, pickup address and status are filled here; the date and time views are
        // looked up but left unchanged.
        holder.tvPickUpPlace.setText(tripDetail.pickupLocation.address);


        return view;
    }


    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    class Holder {
        TextView tvPickUpPlace;
        TextView tvTripStatus;
        TextView tvTripId;
        TextView tvDate;
        TextView tvTime;
        LinearLayout llReservation;
    }
}
