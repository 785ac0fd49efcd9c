/*
 * Response envelope whose payload is a single string.
 */
package velvilia.com.cab2ridepass.model;

public class CommonModel {
   public int responseCode;
   public boolean success;
   public String data;


}
