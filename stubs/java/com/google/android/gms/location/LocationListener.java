/*
 * Stand-in for Google Play services' LocationListener (play-services-location): fed by the stand-in
 * FusedLocationProviderApi from android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
