/*
 * Holds the service base address, relative endpoint paths, and preference key names. BASE_URL ends
 * in a slash and none of the paths starts with one, so appending a path to it gives exactly one
 * separator. Only REGISTRATION_COMPLETE is final; every other field is a mutable static that any
 * code can reassign at runtime.
 */
package velvilia.com.cab2ridepass.util;

public class Constants {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static String BASE_URL = "https://api.rideservice.example/";


    /**
     * Each path below is relative, so it needs BASE_URL in front to form a full address.
     */
    public static String REQUEST_CODE = "Api/Passenger/RequestCode";
    public static String VERIFY_CODE = "Api/Passenger/VerifyCode";
    public static String REGISTRATION = "Api/Passenger/Register";
    public static String NEWTRIPREQUEST = "Api/Passenger/NewTripRequest";
    public static String ADDFAVORITE = "Api/Passenger/AddFavorite";
    public static String REMOVEFAVORITE = "Api/Passenger/RemoveFavorite";
    public static String TRIP_HISTORY_URL = "Api/Passenger/TripHistory";

    public static String FAVORITE_LIST_URL = "Api/Passenger/Favorites";
    public static String DRIVER_DATA = "Api/Passenger/DriverData";
    public static String BOARDED = "Api/Passenger/Boarded";
    /**
     * This path uses the Driver prefix, while every other endpoint listed here uses Passenger.
     */
    public static String VEHICLE_TYPE = "Api/Driver/VehicleTypes";
    public static String RATE = "Api/Passenger/Rate";
    public static String PROFILE = "Api/Passenger/Profile";
    public static String CANCEL_TRIP = "Api/Passenger/CancelTrip";
    public static String PASSENGER_LOGOUT = "Api/Passenger/Logout";

    /**
     * Key names for stored values, kept apart from the endpoint paths.
     */
    public static String PREF_DEVICE_ID = "deviceId";
    public static String PREF_PICKUP_LAT = "pickup_lat";
    public static String PREF_PICKUP_LONG = "pickup_long";


}
