/*
 * Envelope listing a passenger's saved favorite routes. Each entry carries a display id, ids for
 * both locations, a name, and each end's address with float latitude and longitude. The same
 * coordinates are plain Strings in RequestNewTripModel, so moving values between the two needs a
 * conversion.
 */
package velvilia.com.cab2ridepass.model;

import java.util.List;

public class PassengerFavoriteModel {

    public int responseCode;
    public boolean success;
    public List<ClassPassengerFavorite> data;

    public class ClassPassengerFavorite {

        public int id;
        public String idDisplay;
        public int idPassenger;
        public int idDropoffLocation;
        public int idPickupLocation;
        public String name;
        public String pickupLocationAddress;
        public String dropoffLocationAddress;
        public float pickupLocationLatitude;
        public float dropoffLocationLatitude;
        public float pickupLocationLongitude;
        public float dropoffLocationLongitude;
    }

}
