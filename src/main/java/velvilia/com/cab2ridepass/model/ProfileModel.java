/*
 * Envelope carrying the passenger's id, name and phone number.
 */
package velvilia.com.cab2ridepass.model;

public class ProfileModel {
   public int responseCode;
   public boolean success;
   public ProfileData data;

   public class ProfileData{
       public int id;
       public String name;
       public String phone;
   }

}
