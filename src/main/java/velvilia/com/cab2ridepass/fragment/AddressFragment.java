package velvilia.com.cab2ridepass.fragment;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import velvilia.com.cab2ridepass.customview.CustomEditTextNormal;
import velvilia.com.cab2ridepass.model.RequestNewTripModel;
import velvilia.com.cab2ridepass.util.Library;
import velvilia.com.cab2ridepass.util.MyPreference;

import com.velvilia.passenger.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user type the pickup ("mode" "1") or drop-off ("2") address shown on the map. The address
 * is looked up, stored with its point in the saved trip, and the map shows it on return.
 */
public class AddressFragment extends Fragment implements View.OnClickListener {

    private View view;
    private CustomEditTextNormal address_et_address;
    private AppCompatButton address_btn_use;
    private Library lb;
    private MyPreference myPreference;
    private String mode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_address, container, false);
        mode = getArguments().getString("mode", "");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lb = new Library(getActivity());
        myPreference = new MyPreference(getActivity());
        address_et_address = (CustomEditTextNormal) view.findViewById(R.id.address_et_address);
        address_btn_use = (AppCompatButton) view.findViewById(R.id.address_btn_use);
        address_et_address.setText(getArguments().getString("address"));
        address_btn_use.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == address_btn_use) {
            if (lb.isBlank(address_et_address)) {
                lb.showAlertDialog(getString(R.string.address_empty_msg), getString(android.R.string.ok));
            } else {
                new FindAddressTask().execute(address_et_address.getText().toString().trim());
            }
        }
    }

    private void saveAddress(String typed, Address found) {
        RequestNewTripModel tripModel;
        if (myPreference.getTripModel().equalsIgnoreCase(""))
            tripModel = new RequestNewTripModel();
        else
            tripModel = new Gson().fromJson(myPreference.getTripModel(), RequestNewTripModel.class);
        if (mode.equalsIgnoreCase("1")) {
            tripModel.setPickupAddress(typed);
            tripModel.setPickupLatitude(found.getLatitude() + "");
            tripModel.setPickupLongitude(found.getLongitude() + "");
        } else if (mode.equalsIgnoreCase("2")) {
            tripModel.setDropoffAddress(typed);
            tripModel.setDropoffLatitude(found.getLatitude() + "");
            tripModel.setDropoffLongitude(found.getLongitude() + "");
        }
        myPreference.settripModel(new Gson().toJson(tripModel));
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Geocoding can block, so it runs off the main thread, as the map's reverse lookup does.
     */
    private class FindAddressTask extends AsyncTask<String, Void, Address> {
        private String typed;

        @Override
        protected Address doInBackground(String... params) {
            typed = params[0];
            try {
                List<Address> addresses = new Geocoder(getActivity(), Locale.getDefault()).getFromLocationName(typed, 1);
                return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            } catch (IOException e) {
                Log.d("Tag", "Geocoding failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address found) {
            if (found == null) {
                lb.showAlertDialog(getString(R.string.address_not_found), getString(android.R.string.ok));
            } else {
                saveAddress(typed, found);
            }
        }
    }
}
