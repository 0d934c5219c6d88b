/*
 * Holds one stop's metadata from either agency, plus the map marker options and marker drawn for
 * it. The shorter constructor fills shuttle defaults, while the longer one takes direction and
 * time point data as given.
 */
package ready.minxu.longbeachbuslivetracking;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class StopItem {
    //meta data
    private int directionID;
    private String directionName;
    private LatLng coordinate;
    private int stopID;
    private String stopName;
    private int timePointID;
    private int routeID;


    /**
     * Both stay null until their setters run, so the getters return null before then.
     */
    private MarkerOptions markerOptions = null;
    private Marker marker = null;

    /**
     * Fills the fields it does not take with fixed values: directionID stays 0, timePointID is 1,
     * and directionName holds the shuttle website address rather than a direction name.
     */
    public StopItem(int stopID, LatLng coordinate, String stopName, int routeID) {
        this.coordinate = coordinate;
        this.stopID = stopID;
        this.stopName = stopName;
        this.routeID = routeID;
        this.timePointID = 1;
        this.directionName = CSULBwebAPI.API_WebCSULBShuttle;
    }

    /**
     * Stores every metadata field as passed, with no checks or defaults.
     */
    public StopItem(int directionID, String directionName, LatLng coordinate, int stopID, String stopName, int timePointID,  int routeID) {
        this.directionID = directionID;
        this.directionName = directionName;
        this.coordinate = coordinate;
        this.stopID = stopID;
        this.stopName = stopName;
        this.timePointID = timePointID;
        this.routeID = routeID;
    }

    public int getDirectionID() {
        return directionID;
    }

    public String getDirectionName() {
        return directionName;
    }


    public LatLng getCoordinate() {
        return coordinate;
    }

    public int getStopID() {
        return stopID;
    }

    public String getStopName() {
        return stopName;
    }

    public int getTimePointID() {
        return timePointID;
    }

    public int getRouteID() {
        return routeID;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
