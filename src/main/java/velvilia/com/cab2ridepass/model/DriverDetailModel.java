/*
 * Response envelope carrying one driver's profile, vehicle type and plate, and position.
 * ClassDriverDetail is a non-static inner class, so each instance holds a reference to its
 * enclosing model. The coordinates are floats, unlike the String coordinates in
 * RequestNewTripModel.
 */
package velvilia.com.cab2ridepass.model;

public class DriverDetailModel {


        public int responseCode;
        public boolean success;
        public ClassDriverDetail data;

        public class ClassDriverDetail{

            public int id;
            public int idVehicleType;
            public String vehicleTypeName;
            public String firstName;
            public String lastName;
            public String phone;
            public String email;
            public String city;
            public String imageUrl;
            public String carPlate;
            public float latitude;
            public float longitude;

        }
    }
