/*
 * Holds the shuttle website's base URLs and builds its per-route endpoint URLs by putting the
 * route ID after the Route path. It also holds the agency code 2, which the RouteItem constructor
 * compares its type against.
 */
package ready.minxu.longbeachbuslivetracking;

public class CSULBwebAPI {
    public static final String API_CSULB_GetRoutes = "http://csulbshuttle.com/Region/0/Routes";
    public static final String API_WebCSULBShuttle = "http://csulbshuttle.com";
    public static final String API_WebCSULBShuttleRoute = API_WebCSULBShuttle + "/Route/";
    public static final int CSULB = 2;

    public static String API_CSULB_GetWaypoints(int RteID) {
        return API_WebCSULBShuttleRoute + RteID + "/Waypoints/";
    }

    public static String API_CSULB_GetStops(int RteID) {
        // Requests stops for direction 0 only, whatever directions the route has.
        return API_WebCSULBShuttleRoute + RteID + "/Direction/0/Stops";
    }

    public static String API_CSULB_GetVehicles(int RteID) {
        return API_WebCSULBShuttleRoute + RteID + "/Vehicles/";
    }
}
