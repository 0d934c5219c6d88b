/*
 * Holds fixed endpoint URLs on the transit WebWatch server for routes, stop times, route traces,
 * stops and vehicles. It also holds the agency code 1, which the RouteItem constructor checks
 * before splitting a route name at its dash.
 */
package ready.minxu.longbeachbuslivetracking;

public class LBTwebAPI {
    public static final String API_LBT_GetRoutes = "http://webwatch.lbtransit.com/tmwebwatch/Arrivals.aspx/getRoutes";
    public static final String API_LBT_GetStopTimes = "http://webwatch.lbtransit.com/tmwebwatch/Arrivals.aspx/getStopTimes";
    public static final String API_LBT_GetRouteTrace = "http://webwatch.lbtransit.com/tmwebwatch/GoogleMap.aspx/getRouteTrace";
    public static final String API_LBT_GetStops = "http://webwatch.lbtransit.com/tmwebwatch/GoogleMap.aspx/getStops";
    public static final String API_LBT_GetVehicles = "http://webwatch.lbtransit.com/tmwebwatch/GoogleMap.aspx/getVehicles";
    public static final String API_WebWatch = "http://webwatch.lbtransit.com";
    public static final int LBT = 1;
}
