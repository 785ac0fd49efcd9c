/*
 * Mutable holder for one trip request: pickup and drop-off addresses and coordinates, a vehicle
 * type id and a date, plus favorite details and trip identifiers. There is no constructor, so
 * unset Strings stay null, the int fields 0 and isFavorite false. Coordinates and the date are
 * kept as Strings, unlike the float coordinates in the response models, so any conversion happens
 * wherever values are copied in or out. favorite_id is a String while idTrip is an int, and the
 * display form of the trip id has its own String field.
 */
package velvilia.com.cab2ridepass.model;

public class RequestNewTripModel {

    /**
     * Some field names start with an uppercase letter; their setters assign them directly, since
     * no parameter name clashes with them.
     */
    private String PickupAddress;
    private String  PickupLatitude;
    private String PickupLongitude;
    private String DropoffAddress;
    private String DropoffLatitude;
    private String DropoffLongitude;
    private int VehicleType;
    /**
     * This field is a String named Date, not java.util.Date; no date parsing or format is applied
     * here.
     */
    private String  Date;

    /**
     * The getter for this flag is isFavorite() and the setter is setIsFavorite, so the accessor
     * names are not symmetric.
     */
    private boolean isFavorite;
    private String  favoriteName;
    private int idTrip;

    private String favorite_id;
    private String tripIdDisplay;

    public String getTripIdDisplay() {
        return tripIdDisplay;
    }

    public void setTripIdDisplay(String tripIdDisplay) {
        this.tripIdDisplay = tripIdDisplay;
    }

    public String getFavorite_id() {
        return favorite_id;
    }

    public void setFavorite_id(String favorite_id) {
        this.favorite_id = favorite_id;
    }

    public int getIdTrip() {
        return idTrip;
    }

    public void setIdTrip(int idTrip) {
        this.idTrip = idTrip;
    }

    public String getFavoriteName() {
        return favoriteName;
    }

    public void setFavoriteName(String favoriteName) {
        this.favoriteName = favoriteName;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Only this setter and isFavorite() touch the flag.
     */
    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getPickupAddress() {
        return PickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        PickupAddress = pickupAddress;
    }

    public String getPickupLatitude() {
        return PickupLatitude;
    }

    public void setPickupLatitude(String pickupLatitude) {
        PickupLatitude = pickupLatitude;
    }

    public String getPickupLongitude() {
        return PickupLongitude;
    }

    public void setPickupLongitude(String pickupLongitude) {
        PickupLongitude = pickupLongitude;
    }

    public String getDropoffAddress() {
        return DropoffAddress;
    }

    public void setDropoffAddress(String dropoffAddress) {
        DropoffAddress = dropoffAddress;
    }

    public String getDropoffLatitude() {
        return DropoffLatitude;
    }

    public void setDropoffLatitude(String dropoffLatitude) {
        DropoffLatitude = dropoffLatitude;
    }

    public String getDropoffLongitude() {
        return DropoffLongitude;
    }

    public void setDropoffLongitude(String dropoffLongitude) {
        DropoffLongitude = dropoffLongitude;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public int getVehicleType() {
        return VehicleType;
    }

    public void setVehicleType(int vehicleType) {
        VehicleType = vehicleType;
    }
}
