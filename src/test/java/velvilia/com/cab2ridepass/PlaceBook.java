/*
 * Replaces Android's Geocoder in Robolectric tests through @Implements, so geocoding gives fixed
 * answers. A reverse lookup of the one known point returns PLACE, and any other point gets a
 * street line built from its coordinates. A forward lookup answers only the exact name PLACE. Each
 * hit is built by place as a one-element list with the same locality, admin area and country.
 */
package velvilia.com.cab2ridepass;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, which is the host's part: one known place, found by name and by
 * its point, and a street address made from any other point.
 */
@Implements(Geocoder.class)
public class PlaceBook {
    public static final String PLACE = "City Hall";
    public static final double LATITUDE = 7.0644, LONGITUDE = 125.6078;

    /**
     * Reports the service as available, so app code that checks Geocoder.isPresent goes on to the
     * lookups.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Compares within 1e-6 degrees rather than for equality, so 7.06440001 still matches. A
        // point such as 7.07, 125.61 gets "Street at 7.0700 125.6100"; Locale.US keeps the decimal
        // point a dot.
        boolean known = Math.abs(latitude - LATITUDE) < 1e-6 && Math.abs(longitude - LONGITUDE) < 1e-6;
        return place(known ? PLACE : String.format(Locale.US, "Street at %.4f %.4f", latitude, longitude), latitude, longitude);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // The match is exact and case-sensitive, and any other name gets an empty list.
        return name.equals(PLACE) ? place(PLACE, LATITUDE, LONGITUDE) : new ArrayList<Address>();
    }

    private static List<Address> place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality("Davao");
        address.setAdminArea("Davao del Sur");
        address.setCountryName("Philippines");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        List<Address> list = new ArrayList<>();
        list.add(address);
        return list;
    }
}
