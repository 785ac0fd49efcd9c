/*
 * Response envelope holding a list of reservations, each with its passenger and its pickup and
 * drop-off locations. Every class is Serializable so the whole tree can travel in an Intent or
 * Bundle; the nested classes are non-static, so each instance carries a reference to its enclosing
 * object, and serialization writes that object too.
 */
package velvilia.com.cab2ridepass.model;

import java.io.Serializable;
import java.util.List;

/**
 * Silences the warning about the missing serialVersionUID fields.
 */
@SuppressWarnings("serial")
public class AcceptedReservationModel implements Serializable {

    public int responseCode;
    public boolean success;
    public List<AccReservation> data;

    public class AccReservation implements Serializable {

        public int id;
        public String idDisplay;
        public int idPassenger;
        public int idDriver;
        public String creationDate;
        public String reservationDate;
        public float initialPrice;
        public boolean isReservation;
        public int statusCode;
        public String statusName;
        public String notes;
        public ClassPassengerDetail passenger;
        public ClassDropOffLocation pickupLocation;
        /**
         * Pickup and drop-off both use the same location type, ClassDropOffLocation.
         */
        public ClassDropOffLocation dropoffLocation;


        public class ClassPassengerDetail implements Serializable{

            public int id;
            public String name;
            public String phone;

        }
        public class ClassDropOffLocation implements Serializable{

            public int id;
            public String address;
            public float geoLatitude;
            public float geoLongitude;
        }
    }
}
