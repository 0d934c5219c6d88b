/*
 * Stand-in for Google Maps' UiSettings (see GoogleMap).
 */
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Defaults false; real Maps defaults true.
     */
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
