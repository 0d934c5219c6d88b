/*
 * Models one route of either agency: it parses the display name by agency type, derives a fallback
 * hex color from the route ID, and holds the lists of polyline options, drawn polylines, stops and
 * vehicles. The constructor creates the lists once, and each getter returns that same list, so
 * callers fill and clear them in place.
 */
package ready.minxu.longbeachbuslivetracking;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class RouteItem {
    //meta data
    private int type; //which Agency
    private int ID; //Route ID
    private String RteName;
    private String route_subName;
    private String color = null;
    //polyline data
    private ArrayList<PolylineOptions> arrayListPolylineOptions = null;
    private ArrayList<Polyline> arrayListPolylines = null;
    //marker data
    private ArrayList<StopItem> arrayListStopItems = null;
    private ArrayList<VehicleItem> arrayListVehicleItems = null;
    /**
     * Starts true, and only setMovecamera changes it.
     */
    private boolean movecamera = true;

    /**
     * For agency 1, a name like "1 - Downtown" splits into RteName "1 ", keeping the space before
     * the dash, and route_subName "Downtown", because the suffix starts two characters past the
     * dash. A leading dash or no dash keeps the whole name. If fewer than two characters follow
     * the dash, substring throws. Any other type leaves both names null.
     */
    public RouteItem(int type, int ID, String name) {
        this.type = type;
        this.ID = ID;
        arrayListPolylineOptions = new ArrayList<>();
        arrayListPolylines = new ArrayList<>();
        arrayListStopItems = new ArrayList<>();
        arrayListVehicleItems = new ArrayList<>();

        if (LBTwebAPI.LBT == type) {
            int index = name.indexOf('-');
            if (index > 0) {
                route_subName = name.substring(index + 2, name.length());
                RteName = name.substring(0, index);
            } else {
                RteName = name;
                route_subName = null;
            }

        }
        else if (type == CSULBwebAPI.CSULB) {
            RteName = name;
            route_subName = "CSU Long Beach Shuttle";
        }

    }
    public int getType() {
        return type;
    }

    public int getID() {
        return ID;
    }

    public String getRteName() {
        return RteName;
    }

    public String getRoute_subName() {
        return route_subName;
    }

    /**
     * Builds the color lazily and caches it. The decimal digits of ID*ID are read as hex, that
     * value is multiplied by half of itself, and the hex of its low 32 bits is appended until the
     * string reaches at least seven characters, then cut to seven. For ID 3, 9 becomes 40, hex
     * "28", giving "#282828"; ID 0 gives "#000000". A color passed to setColor is returned
     * unchanged.
     */
    public String getColor() {
        if(color == null) {
            color = "#";
            long genecolor = Long.parseLong(Long.toString(ID*ID), 16);
            genecolor = (long)(genecolor*(genecolor*0.5));
            do {
                color = color + Long.toHexString((int)genecolor);
            } while (color.length() < 7);
            color = color.substring(0, 7);
        }
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<PolylineOptions> getArrayListPolylineOptions() {
        return arrayListPolylineOptions;
    }

    public ArrayList<Polyline> getArrayListPolylines() {
        return arrayListPolylines;
    }

    public ArrayList<StopItem> getArrayListStopItems() {
        return arrayListStopItems;
    }

    public ArrayList<VehicleItem> getArrayListVehicleItems() {
        return arrayListVehicleItems;
    }

    public boolean isMovecamera() {
        return movecamera;
    }

    public void setMovecamera(boolean movecamera) {
        this.movecamera = movecamera;
    }
}
