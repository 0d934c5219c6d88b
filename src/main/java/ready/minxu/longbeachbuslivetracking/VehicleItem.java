/*
 * Holds one vehicle's position, heading, tag and amenity flags, plus the map marker that shows it.
 * The constructors fix every value except the marker, which is null until setMarker is called and
 * is the only field that can be replaced later.
 */
package ready.minxu.longbeachbuslivetracking;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class VehicleItem {

    private LatLng coordinate;
    /**
     * Stored as the int passed in; no range is checked or normalized here.
     */
    private int compassDirection;
    private String propertyTag;

    private boolean bikeRack;
    private boolean wheelChairAccessible;
    private boolean wheelChairLift;
    private boolean wiFiAccess;

    private Marker marker;


    /**
     * Takes all four amenity flags as passed.
     */
    public VehicleItem(LatLng coordinate, int compassDirection, String propertyTag, boolean bikeRack, boolean wheelChairAccessible, boolean wheelChairLift, boolean wiFiAccess) {
        this.coordinate = coordinate;
        this.compassDirection = compassDirection;
        this.propertyTag = propertyTag;
        this.bikeRack = bikeRack;
        this.wheelChairAccessible = wheelChairAccessible;
        this.wheelChairLift = wheelChairLift;
        this.wiFiAccess = wiFiAccess;
    }

    /**
     * Sets all four amenity flags to false, so the is-getters report no bike rack, wheelchair
     * access, lift or WiFi.
     */
    public VehicleItem(LatLng coordinate, int compassDirection, String propertyTag) {
        this.coordinate = coordinate;
        this.compassDirection = compassDirection;
        this.propertyTag = propertyTag;
        this.bikeRack = false;
        this.wheelChairAccessible = false;
        this.wheelChairLift = false;
        this.wiFiAccess = false;
    }


    public int getCompassDirection() {
        return compassDirection;
    }

    public String getPropertyTag() {
        return propertyTag;
    }

    public boolean isBikeRack() {
        return bikeRack;
    }

    public boolean isWheelChairAccessible() {
        return wheelChairAccessible;
    }

    public boolean isWheelChairLift() {
        return wheelChairLift;
    }

    public boolean isWiFiAccess() {
        return wiFiAccess;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

}
