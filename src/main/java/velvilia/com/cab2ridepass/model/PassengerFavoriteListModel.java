/*
 * Envelope with a single favorite route in data, not a list. Unlike the entries in
 * PassengerFavoriteModel it has no name or pickup-location id, and it keeps both ends' addresses
 * and float coordinates.
 */
package velvilia.com.cab2ridepass.model;

public class PassengerFavoriteListModel {


    public int responseCode;
    public boolean success;
    public FavoriteListModel data;


    public class FavoriteListModel {
        public int id;
        public String idDisplay;
        public int idPassenger;
        public int idDropoffLocation;
        public String pickupLocationAddress;
        public String dropoffLocationAddress;
        public float pickupLocationLatitude;
        public float dropoffLocationLatitude;
        public float pickupLocationLongitude;
        public float dropoffLocationLongitude;
    }
}
