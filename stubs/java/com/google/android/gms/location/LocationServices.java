/*
 * Stand-in for Google Play services' LocationServices (play-services-location): the API name and the
 * stand-in fused location provider.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
