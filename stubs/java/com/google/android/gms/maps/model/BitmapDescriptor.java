/*
 * Stand-in for Google Play services' BitmapDescriptor (play-services-maps): the drawable a marker shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
