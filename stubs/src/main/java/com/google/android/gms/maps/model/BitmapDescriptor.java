/*
 * Stand-in for Google Maps' BitmapDescriptor (see GoogleMap): names the drawable a marker shows.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
