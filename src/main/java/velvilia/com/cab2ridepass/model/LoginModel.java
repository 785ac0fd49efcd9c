/*
 * Token response: an access token, its type, and an integer expires_in value.
 */
package velvilia.com.cab2ridepass.model;

public class LoginModel {
    public String access_token;
    public String token_type;
    public int expires_in;

}
