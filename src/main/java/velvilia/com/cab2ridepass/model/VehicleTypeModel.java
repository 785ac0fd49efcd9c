/*
 * Envelope listing vehicle types, each with a numeric id and a name.
 */
package velvilia.com.cab2ridepass.model;

import java.util.List;

public class VehicleTypeModel {


    public int responseCode;
    public boolean success;
   public List<VehicleType> data;

    public class VehicleType{

        public int id;
        public String name;
    }
}
