/*
 * Shows chosen bus routes on a Google map, each route coming from one of two feeds: LBT data is
 * fetched with JSON POST requests whose replies wrap their payload under "d", and CSULB data with
 * GET requests that return bare JSON arrays. Picking a route in the drawer toggles it in
 * mHashMapActivedRouteItems. Showing a route fetches or redraws its trace and stops from the lists
 * cached on its RouteItem, then fetches vehicles; hiding it takes its map objects off but keeps
 * those caches. While the fragment is resumed, a Handler runs onTick every 5 s to retry any trace
 * or stop list that is still empty and to refresh vehicles, with LBT vehicle fetches thinned by
 * the shared mLBTRefresh counter. Volley replies fill the RouteItem lists and draw only if the
 * route is still active, and stop markers are indexed by position so a click can list every active
 * route stopping there, plus the next arrival for LBT routes.
 */
package ready.minxu.longbeachbuslivetracking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ready.minxu.longbeachbuslivetracking.VolleyUtil.RequestVolleyManager;

public class MainMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Four stop icons picked by updateStopMarkeronMap. The index starts at 0 for an "Inbound" stop
     * and 2 for any other direction, then gets 1 added when timePointID is above 0. So index 3 is
     * a time-point stop whose direction is not Inbound.
     */
    private final int[] STOPIMAGE = {R.drawable.ic_stop_gs, R.drawable.ic_stop_gb, R.drawable.ic_stop_bs, R.drawable.ic_stop_bb};
    /**
     * Stays null until onMapReady sets it. The update methods check it, so replies that arrive
     * before the map is ready fill the caches but draw nothing.
     */
    private GoogleMap mMap;
    /**
     * Created once in onViewCreated. startTimer and onTick both post on it, so neither may run
     * before the view exists.
     */
    private Handler mHandler;
    /**
     * Tick period in milliseconds. It is also the step by which loadVehicle advances mLBTRefresh
     * on a tick that does not fetch.
     */
    private final int AutoRefreshMS = 5000;
    /**
     * Vehicle refresh counter in milliseconds, shared by every active LBT route. loadVehicle
     * fetches when it is at least 20000 and otherwise adds 5000. onTick hands each LBT route the
     * value the tick began with, so all of them fetch on the same tick. Setting it to 30000 forces
     * the next LBT call to fetch. With one LBT route and 5 s ticks, it fetches, then runs 5000,
     * 10000, 15000, 20000 and fetches again on the sixth tick, so every 25 s.
     */
    private int mLBTRefresh = 30000;
    /**
     * Maps a stop marker's position to the set of stops, from any route, placed at that position.
     * StopItems are added here when their markers are drawn and stay after their route is hidden,
     * so readers must still check that the stop's route is active.
     */
    private HashMap<LatLng, Set<StopItem>> mHashStopMapLatLng = null;
    /**
     * Active routes keyed by route ID, and null until the first drawer selection. Only routes in
     * this map are polled by onTick and drawn by the update methods.
     */
    private HashMap<Integer, RouteItem> mHashMapActivedRouteItems = null;
    /**
     * When false, stops whose timePointID is 0 get no marker. The stop-control menu item flips it.
     */
    private boolean MinorStops = false;
    /**
     * Set by onPause and cleared by onResume. When it is set, the tick that is running finishes
     * but does not post the next one, so polling stops.
     */
    private boolean mPaused;
    private String TAG = MainMapFragment.class.getSimpleName();

    public MainMapFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the system never calls onCreateOptionsMenu for this fragment, and the
        // stop-control item would not appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean res = true;
        // Flips the minor-stop filter, then takes off every stop marker of each active route and
        // redraws the stops so the new filter applies. The cached MarkerOptions are kept, so no
        // refetch is needed.
        if (item.getItemId() == R.id.action_stop_control) {
            MinorStops = !MinorStops;
            if (mHashMapActivedRouteItems != null && !mHashMapActivedRouteItems.isEmpty()) {
                for (Integer key : mHashMapActivedRouteItems.keySet()) {
                    RouteItem route = mHashMapActivedRouteItems.get(key);
                    for (StopItem stopItem : route.getArrayListStopItems()) {
                        if (stopItem.getMarker() != null) {
                            stopItem.getMarker().remove();
                            stopItem.setMarker(null);
                        }
                    }
                    updateStopMarkeronMap(route);
                }
            }
        } else {
            // Items other than the stop control go to the default handling and return its result.
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, including the map, the route caches and the handler,
        // across rotation instead of rebuilding them.
        setRetainInstance(true); //to retain map fragment over rotations
    }

    /**
     * Each tick re-requests any trace or stop list that is still empty, for example after a failed
     * request, and then asks for vehicles. It reposts itself every AutoRefreshMS until mPaused is
     * set. While a request is pending, a later tick can request the same data again, so the reply
     * handlers ignore data once a list is filled.
     */
    final Runnable onTick = new Runnable() {
        @Override
        public void run() {
            if (mHashMapActivedRouteItems != null && !mHashMapActivedRouteItems.isEmpty()) {
                // The counter is put back to this snapshot before each LBT route, so a fetch by
                // one route, which resets it to 0, cannot make the next LBT route skip. Example
                // with two LBT routes starting at 20000: both fetch and the counter ends at 0.
                // Starting at 10000, both add 5000 from 10000 and it ends at 15000.
                final int lbtRefresh = mLBTRefresh;
                for (Integer key : mHashMapActivedRouteItems.keySet()) {
                    RouteItem route = mHashMapActivedRouteItems.get(key);
                    // An empty list means no reply has filled it yet, because the request failed,
                    // is still pending, or has just been sent.
                    if (route.getArrayListPolylineOptions().isEmpty()) {
                        loadRouteTrace(route);
                    }
                    if (route.getArrayListStopItems().isEmpty()) {
                        loadStop(route);
                    }
                    if (LBTwebAPI.LBT == route.getType()) {
                        mLBTRefresh = lbtRefresh;
                    }
                    loadVehicle(route);
                }
            }
            // Nothing else ends the cycle; startTimer is what starts it again on resume or on a
            // new selection.
            if (!mPaused) {
                mHandler.postDelayed(this, AutoRefreshMS);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        if (mHashMapActivedRouteItems != null && !mHashMapActivedRouteItems.isEmpty()) {
            // The first tick, 500 ms later, then fetches LBT vehicles at once instead of waiting
            // out the counter. This runs only when routes are already active, so resuming with
            // nothing selected starts no ticks.
            mLBTRefresh = 30000; //trigger vehicle refresh immediately
            startTimer(500);
        }
        // Reports the screen view to the application's tracking.
        thisApplication.getAppContext().trackScreenView("Map Fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a retained instance, mMap survives rotation, so the map is only requested when
        // onMapReady has not supplied one yet.
        if (mMap == null) {
            getMapAsync(this);
        }

        // Handler() binds to the looper of the thread that creates it, here the thread calling
        // onViewCreated, so ticks run on that thread.
        if (mHandler == null) {
            mHandler = new Handler();
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            // The location layer is turned on below Android M, where permissions are granted at
            // install, or when fine or coarse location is granted. Otherwise only the button
            // setting is made and the layer stays off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Toggles the route at position: a route that is active is hidden, any other is shown.
     * position must index into routes, and the handler must already exist because showing a route
     * calls startTimer.
     */
    public void onNavigationDrawerItemSelected(ArrayList<RouteItem> routes, int position) {
        RouteItem route = routes.get(position);

        if (mHashMapActivedRouteItems == null) {
            mHashMapActivedRouteItems = new HashMap<>();
        }

        // The hide path removes the polylines, stop markers and vehicle markers, and drops the
        // vehicle list. It keeps the PolylineOptions and StopItems, so showing the route again
        // redraws them without a network request.
        if (mHashMapActivedRouteItems.containsKey(route.getID())) {
            //remove from display
            mHashMapActivedRouteItems.remove(route.getID());
            //clear route trace
            for (Polyline polyline : route.getArrayListPolylines()) {
                polyline.remove();
            }
            // Cleared so the next show does not hold polylines that are no longer on the map.
            route.getArrayListPolylines().clear();
            //clear stops
            for (StopItem stopItem : route.getArrayListStopItems()) {
                if (stopItem.getMarker() != null) {
                    stopItem.getMarker().remove();
                    stopItem.setMarker(null);
                }
            }
            //clear vehicles
            route.setMovecamera(true);
            for (VehicleItem vehicleItem : route.getArrayListVehicleItems()) {
                if (vehicleItem.getMarker() != null) {
                    vehicleItem.getMarker().remove();
                    vehicleItem.setMarker(null);
                }
            }
            // Vehicles are dropped rather than cached because the next vehicle reply replaces them
            // anyway.
            route.getArrayListVehicleItems().clear();
            //clear map
            if (mHashMapActivedRouteItems.isEmpty()) {
                // Once no route is active, this wipes anything still on the map, such as polylines
                // or markers that were not tracked in the lists above.
                mMap.clear();
            }

        } else {
            //add back to display
            mHashMapActivedRouteItems.put(route.getID(), route);
            if (route.getArrayListPolylineOptions().isEmpty()) {
                loadRouteTrace(route);
            } else {
                // The trace is already cached from an earlier show, so it is redrawn without a
                // request. The same holds for stops below.
                updateRouteTraceonMap(route);
            }
            if (route.getArrayListStopItems().isEmpty()) {
                loadStop(route);
            } else {
                updateStopMarkeronMap(route);
            }

            if (LBTwebAPI.LBT == route.getType()) {
                // The counter is shared, so this also makes every other active LBT route fetch on
                // the next tick.
                mLBTRefresh = 30000; //trigger vehicle refresh immediately
            }
            // For LBT, the counter was just set to 30000, so this call fetches at once and resets
            // it to 0. For CSULB it always fetches.
            loadVehicle(route);
            // Restarts the tick cycle one full period from now, dropping any tick already pending.
            startTimer(AutoRefreshMS);
        }
    }

    private void loadRouteTrace(RouteItem route) {
        // Types other than LBT and CSULB load nothing.
        switch (route.getType()) {
            case LBTwebAPI.LBT:
                loadLBTRouteTrace(route);
                break;
            case CSULBwebAPI.CSULB:
                loadCSULBRouteTrace(route);
                break;
            default:
                break;
        }
    }

    private void loadStop(RouteItem route) {
        switch (route.getType()) {
            case LBTwebAPI.LBT:
                loadLBTStop(route);
                break;
            case CSULBwebAPI.CSULB:
                loadCSULBStop(route);
                break;
            default:
                break;
        }
    }

    /**
     * CSULB vehicles are fetched on every call, that is once per tick per route. LBT vehicles are
     * fetched only once mLBTRefresh reaches 20000, and that fetch resets it to 0.
     */
    private void loadVehicle(RouteItem route) {
        switch (route.getType()) {
            case LBTwebAPI.LBT:
                if (mLBTRefresh >= 20000) { //LBT vehicles are refreshed less often than each tick
                    mLBTRefresh = 0; //reset refresh timer
                    loadLBTVehicle(route);
                } else {
                    // Advances by one tick period.
                    mLBTRefresh += AutoRefreshMS;
                }
                break;
            case CSULBwebAPI.CSULB:
                loadCSULBVehicle(route);
                break;
            default:
                break;
        }
    }

    private void startTimer(int delayms) {
        // Removing first leaves at most one pending tick. Because onTick reposts itself, two
        // pending posts would become two cycles polling at twice the rate.
        mHandler.removeCallbacks(onTick);
        mHandler.postDelayed(onTick, delayms);
    }

    /**
     * Adds one map polyline per cached PolylineOptions and records it on the route so the hide
     * path can take it off. It is called after a trace reply and when a route with a cached trace
     * is shown again.
     */
    private void updateRouteTraceonMap(RouteItem routeItem) {
        if (mMap != null && mHashMapActivedRouteItems.containsKey(routeItem.getID())) {
            ArrayList<Polyline> arrayListPolylines = routeItem.getArrayListPolylines();
            for (PolylineOptions polylineOptions : routeItem.getArrayListPolylineOptions()) {
                Polyline polyline = mMap.addPolyline(polylineOptions);
                arrayListPolylines.add(polyline);
            }
        }
    }

    private void updateStopMarkeronMap(RouteItem routeItem) {
        // The index is created on first use, the first time any stops are drawn.
        if (mHashStopMapLatLng == null) {
            mHashStopMapLatLng = new HashMap<>();
        }
        if (mMap != null && mHashMapActivedRouteItems.containsKey(routeItem.getID())) {
            ArrayList<StopItem> stopItems = routeItem.getArrayListStopItems();
            int size = stopItems.size();
            // The camera moves only on the first stop drawing after a show. The flag is then
            // cleared, so redraws from the minor-stop toggle leave the view alone.
            if (routeItem.isMovecamera() && size > 0) {
                // Centers on the stop a quarter of the way through the list: 40 stops gives index
                // 10, and 1 to 3 stops give index 0.
                StopItem centerStopItem = stopItems.get(size / 4);
                float zoomlevel = 11f;
                if (CSULBwebAPI.CSULB == routeItem.getType()) {
                    // An LBT route is shown at zoom 11 and a CSULB route at zoom 13.
                    zoomlevel = 13f; //CSULB route zoom level differently
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        centerStopItem.getCoordinate(), zoomlevel));
                routeItem.setMovecamera(false);
            }

            for (StopItem stopItem : stopItems) {
                if (!MinorStops && 0 == stopItem.getTimePointID()) {
                    continue; //skip adding stop marker
                }
                MarkerOptions markerOptions = stopItem.getMarkerOptions();
                // The options are built once per stop and cached on it, so later redraws reuse the
                // same title, icon and position.
                if (markerOptions == null) {
                    int img;
                    if (stopItem.getDirectionName().equals("Inbound")) {
                        img = 0;
                    } else {
                        img = 2;
                    }
                    // Worked index: an "Inbound" stop with timePointID 5 gives 0 + 1 = 1, and a
                    // stop in another direction with timePointID 0 gives 2.
                    if (stopItem.getTimePointID() > 0) {
                        img += 1;
                    }
                    markerOptions = new MarkerOptions()
                            .position(stopItem.getCoordinate())
                            .title(stopItem.getStopName())
                            .flat(true)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(STOPIMAGE[img]));

                    stopItem.setMarkerOptions(markerOptions);
                }
                // The marker is stored on the stop so the hide path and the minor-stop toggle can
                // remove it later.
                Marker marker = mMap.addMarker(markerOptions);
                stopItem.setMarker(marker);
                // Stops from different routes at the same coordinate share one set, since LatLng
                // compares by value. That shared set lets a single click report every active route
                // serving the spot.
                LatLng latLng = marker.getPosition();
                Set<StopItem> stopItemsSet;
                if (mHashStopMapLatLng.containsKey(latLng)) {
                    stopItemsSet = mHashStopMapLatLng.get(latLng);
                } else {
                    stopItemsSet = new HashSet<>();
                    mHashStopMapLatLng.put(latLng, stopItemsSet);
                }
                stopItemsSet.add(stopItem);
            }
        }
    }

    /**
     * Adds a fresh marker for each vehicle in the list. The vehicle reply handlers remove the old
     * markers before refilling the list, so each reply replaces the vehicles on the map.
     */
    private void updateVehicleMarkeronMap(RouteItem routeItem) {
        if (mMap != null && mHashMapActivedRouteItems.containsKey(routeItem.getID())) {
            ArrayList<VehicleItem> vehicleItems = routeItem.getArrayListVehicleItems();
            for (VehicleItem vehicleItem : vehicleItems) {
                // The snippet is built from symbols for the vehicle's features. For example, a
                // bike rack plus WiFi gives the bicycle symbol followed by " WiFi".
                String infoWindow = "";
                if (vehicleItem.isBikeRack()) {
                    //bicycle symbol
                    infoWindow += new String(Character.toChars(0x1F6B2));
                }

                if (vehicleItem.isWheelChairAccessible()) {
                    //wheelchair symbol
                    infoWindow += new String(Character.toChars(0x267F));
                }

                if (vehicleItem.isWheelChairLift()) {
                    //up down arrow
                    infoWindow += new String(Character.toChars(0x2195));
                }
                if (vehicleItem.isWiFiAccess()) {
                    infoWindow += " WiFi";
                }
                // With no features the snippet is null rather than empty, so the info window shows
                // only the title.
                if (infoWindow.length() < 1) {
                    infoWindow = null;
                }
                // The marker is flat and centered, and rotated by the heading in degrees, so the
                // bus icon points where the vehicle is going.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(vehicleItem.getCoordinate())
                        .title(routeItem.getRteName() + " Vehicle Number " + vehicleItem.getPropertyTag())
                        .snippet(infoWindow)
                        .flat(true).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus))
                        .rotation(vehicleItem.getCompassDirection());

                Marker marker = mMap.addMarker(markerOptions);
                vehicleItem.setMarker(marker);
            }
        }
    }

    /**
     * Sends a POST whose body is {"routeID": id}. The reply's "d" object carries penWidth and
     * "polylines", an array of point arrays, and each inner array becomes one PolylineOptions of
     * {lat, lon} points.
     */
    private void loadLBTRouteTrace(RouteItem routeItem) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("routeID", routeItem.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Color.parseColor throws on a string it cannot parse, and it runs before the request is
        // built, so a bad color means no trace request is sent.
        final int pColor = Color.parseColor(routeItem.getColor());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Method.POST,
                LBTwebAPI.API_LBT_GetRouteTrace,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            JSONObject jsonRouteTraces = response.getJSONObject("d");
                            int penWidth = jsonRouteTraces.getInt("penWidth");
                            JSONArray jsonArrayPolylines = jsonRouteTraces.getJSONArray("polylines");

                            ArrayList<PolylineOptions> arrayListPolylineOptions = routeItem
                                    .getArrayListPolylineOptions();
                            // This guard is what makes the duplicate requests from onTick
                            // harmless: only the first reply that arrives fills the list.
                            if (!arrayListPolylineOptions.isEmpty()) {
                                return; //an earlier reply has filled it already
                            }
                            for (int n = 0; n < jsonArrayPolylines.length(); n++) {
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.width(penWidth);
                                polylineOptions.color(pColor);
                                JSONArray jsonPolylines = jsonArrayPolylines.getJSONArray(n);

                                for (int m = 0; m < jsonPolylines.length(); m++) {
                                    JSONObject jPolyline = jsonPolylines.getJSONObject(m);
                                    double lat = jPolyline.getDouble("lat");
                                    double lon = jPolyline.getDouble("lon");
                                    polylineOptions.add(new LatLng(lat, lon));
                                }
                                arrayListPolylineOptions.add(polylineOptions);
                            }
                            // Draws only if the route is still active, because
                            // updateRouteTraceonMap checks that.
                            updateRouteTraceonMap(routeItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        // Failures are only reported. Trace and stop requests are retried by
                        // onTick while their lists stay empty, and vehicle requests are retried on
                        // the next fetching tick.
                        ToastNoInternet();
                    }
                });

        // All three kinds of LBT request for a route are queued under the same tag, "LBT" plus the
        // route ID.
        RequestVolleyManager.instance.addToRequestQueue(jsonObjReq, "LBT" + routeItem.getID());
        // Logs an analytics event carrying the request body.
        thisApplication.getAppContext().trackEvent("LBT",
                jsonBody.toString(), "GetRouteTrace");
    }

    /**
     * Sends the same {"routeID"} POST to the stops endpoint. Each element of the "d" array becomes
     * a StopItem that records this route's ID, which is how onMarkerClick finds the route of a
     * clicked stop.
     */
    private void loadLBTStop(RouteItem routeItem) {
        final int routeID = routeItem.getID();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("routeID", routeID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Method.POST,
                LBTwebAPI.API_LBT_GetStops,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            JSONArray jsonStops = response.getJSONArray("d");//return the value of this key
                            ArrayList<StopItem> arrayStopItems = routeItem.getArrayListStopItems();
                            // Ignores any reply after the first, as the trace loader does, so
                            // stops are never added twice.
                            if (!arrayStopItems.isEmpty()) {
                                return; //an earlier reply has filled it already
                            }
                            for (int n = 0; n < jsonStops.length(); n++) {
                                JSONObject jStop = jsonStops.getJSONObject(n);

                                int directionID = jStop.getInt("directionID");
                                String directionName = jStop.getString("directionName");
                                double lat = jStop.getDouble("lat");
                                double lon = jStop.getDouble("lon");
                                int stopID = jStop.getInt("stopID");
                                String stopName = jStop.getString("stopName");
                                int timePointID = jStop.getInt("timePointID");
                                StopItem stopItem = new StopItem(directionID, directionName,
                                        new LatLng(lat, lon), stopID, stopName, timePointID, routeID);
                                arrayStopItems.add(stopItem);
                            }
                            // Draws markers only if the route is still active. Otherwise the stops
                            // stay cached for the next show.
                            updateStopMarkeronMap(routeItem);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        ToastNoInternet();
                    }
                });

        RequestVolleyManager.instance.addToRequestQueue(jsonObjReq, "LBT" + routeID);
        thisApplication.getAppContext().trackEvent("LBT",
                jsonBody.toString(), "GetStops");
    }

    /**
     * Each reply replaces the route's vehicles. Old markers come off and the list is emptied
     * before parsing, so vehicle lists need no emptiness guard.
     */
    private void loadLBTVehicle(RouteItem routeItem) {
        final int routeID = routeItem.getID();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("routeID", routeID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Method.POST,
                LBTwebAPI.API_LBT_GetVehicles,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        ArrayList<VehicleItem> arrayVehicleItems = routeItem.getArrayListVehicleItems();

                        for (VehicleItem vehicleItem : arrayVehicleItems) {
                            if (vehicleItem.getMarker() != null) {
                                vehicleItem.getMarker().remove();
                                vehicleItem.setMarker(null);
                            }
                        }
                        // The list is emptied before parsing. If parsing then fails partway, the
                        // vehicles already parsed stay in the list but get no markers, and the
                        // route shows no vehicles until the next reply.
                        arrayVehicleItems.clear();

                        try {
                            JSONArray jsonVehicles = response.getJSONArray("d");//return the value of this key

                            for (int n = 0; n < jsonVehicles.length(); n++) {
                                JSONObject jvehicle = jsonVehicles.getJSONObject(n);

                                double lat = jvehicle.getDouble("lat");
                                double lon = jvehicle.getDouble("lon");
                                int compassDirection = jvehicle.getInt("compassDirection");
                                String propertyTag = jvehicle.getString("propertyTag");
                                boolean bikeRack = jvehicle.getBoolean("bikeRack");
                                boolean wheelChairAccessible = jvehicle.getBoolean("wheelChairAccessible");
                                boolean wheelChairLift = jvehicle.getBoolean("wheelChairLift");
                                boolean wiFiAccess = jvehicle.getBoolean("wiFiAccess");

                                VehicleItem vehicleItem = new VehicleItem(new LatLng(lat, lon),
                                        compassDirection, propertyTag, bikeRack, wheelChairAccessible,
                                        wheelChairLift, wiFiAccess);
                                arrayVehicleItems.add(vehicleItem);
                            }
                            // Draws only if the route is still active. A route hidden meanwhile
                            // keeps the parsed list but shows nothing.
                            updateVehicleMarkeronMap(routeItem);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        ToastNoInternet();
                    }
                });

        RequestVolleyManager.instance.addToRequestQueue(jsonObjReq, "LBT" + routeID);
        thisApplication.getAppContext().trackEvent("LBT",
                jsonBody.toString(), "GetVehicles");
    }

    /**
     * Sends a GET to a URL built from the route ID. The reply is a bare array of point arrays with
     * "Latitude" and "Longitude", and each inner array becomes one polyline.
     */
    private void loadCSULBRouteTrace(RouteItem routeItem) {
        final int pColor = Color.parseColor(routeItem.getColor());
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Method.GET,
                CSULBwebAPI.API_CSULB_GetWaypoints(routeItem.getID()),
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        try {
                            ArrayList<PolylineOptions> arrayListPolylineOptions = routeItem
                                    .getArrayListPolylineOptions();
                            if (!arrayListPolylineOptions.isEmpty()) {
                                return; //an earlier reply has filled it already
                            }
                            for (int n = 0; n < response.length(); n++) {
                                PolylineOptions polylineOptions = new PolylineOptions();
                                // Every CSULB trace is drawn 3 px wide, since the reply carries no
                                // width.
                                polylineOptions.width(3f); //CSULB not supply width info
                                polylineOptions.color(pColor);
                                JSONArray jsonPolylines = response.getJSONArray(n);
                                for (int m = 0; m < jsonPolylines.length(); m++) {
                                    JSONObject jPolyline = jsonPolylines.getJSONObject(m);
                                    double lat = jPolyline.getDouble("Latitude");
                                    double lon = jPolyline.getDouble("Longitude");
                                    polylineOptions.add(new LatLng(lat, lon));
                                }
                                arrayListPolylineOptions.add(polylineOptions);
                            }
                            updateRouteTraceonMap(routeItem);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        ToastNoInternet();
                    }
                }
        );

        RequestVolleyManager.instance.addToRequestQueue(jsonArrayReq, "CSULB" + routeItem.getID());
        thisApplication.getAppContext().trackEvent("CSULB",
                Integer.toString(routeItem.getID()), "RouteTrace");
    }

    /**
     * Sends a GET for the route's stops. Each element, with "ID", "Latitude", "Longitude" and
     * "Name", becomes a StopItem through the shorter constructor, which takes no direction or
     * time-point fields.
     */
    private void loadCSULBStop(RouteItem routeItem) {
        final int routeID = routeItem.getID();
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Method.GET,
                CSULBwebAPI.API_CSULB_GetStops(routeID),
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        try {
                            ArrayList<StopItem> arrayStopItems = routeItem.getArrayListStopItems();
                            // Only the first reply fills the list, which guards against duplicate
                            // requests from onTick.
                            if (!arrayStopItems.isEmpty()) {
                                return; //an earlier reply has filled it already
                            }
                            for (int n = 0; n < response.length(); n++) {
                                JSONObject jStop = response.getJSONObject(n);
                                int stopID = jStop.getInt("ID");
                                double lat = jStop.getDouble("Latitude");
                                double lon = jStop.getDouble("Longitude");
                                String stopName = jStop.getString("Name");
                                StopItem stopItem = new StopItem(stopID, new LatLng(lat, lon),
                                        stopName, routeID);
                                arrayStopItems.add(stopItem);
                            }
                            updateStopMarkeronMap(routeItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        ToastNoInternet();
                    }
                }
        );

        RequestVolleyManager.instance.addToRequestQueue(jsonArrayReq, "CSULB" + routeID);
        thisApplication.getAppContext().trackEvent("CSULB",
                Integer.toString(routeItem.getID()), "GetStops");
    }

    /**
     * Sends a GET for the route's vehicles and replaces the cached list on each reply, as the LBT
     * vehicle loader does. "Name" becomes the property tag, and the two-letter "Heading" becomes
     * degrees.
     */
    private void loadCSULBVehicle(RouteItem routeItem) {
        final int routeID = routeItem.getID();
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Method.GET,
                CSULBwebAPI.API_CSULB_GetVehicles(routeID),
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        ArrayList<VehicleItem> arrayVehicleItems = routeItem.getArrayListVehicleItems();

                        for (VehicleItem vehicleItem : arrayVehicleItems) {
                            if (vehicleItem.getMarker() != null) {
                                vehicleItem.getMarker().remove();
                                vehicleItem.setMarker(null);
                            }
                        }
                        arrayVehicleItems.clear();

                        try {
                            for (int n = 0; n < response.length(); n++) {
                                JSONObject jvehicle = response.getJSONObject(n);

                                double lat = jvehicle.getDouble("Latitude");
                                double lon = jvehicle.getDouble("Longitude");
                                String direction = jvehicle.getString("Heading");
                                int compassDirection = 0;
                                // Compass points map to multiples of 45 degrees clockwise from
                                // north, so "SW" gives 225. Any other string leaves 0, which draws
                                // the bus pointing north.
                                switch (direction) {
                                    case "N":
                                        compassDirection = 0;
                                        break;
                                    case "NE":
                                        compassDirection = 45;
                                        break;
                                    case "E":
                                        compassDirection = 90;
                                        break;
                                    case "SE":
                                        compassDirection = 135;
                                        break;
                                    case "S":
                                        compassDirection = 180;
                                        break;
                                    case "SW":
                                        compassDirection = 225;
                                        break;
                                    case "W":
                                        compassDirection = 270;
                                        break;
                                    case "NW":
                                        compassDirection = 315;
                                        break;
                                    default:
                                        break;
                                }
                                String propertyTag = jvehicle.getString("Name");
                                arrayVehicleItems.add(
                                        new VehicleItem(new LatLng(lat, lon), compassDirection, propertyTag));
                            }
                            updateVehicleMarkeronMap(routeItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        ToastNoInternet();
                    }
                }
        );

        RequestVolleyManager.instance.addToRequestQueue(jsonArrayReq, "CSULB" + routeID);
        thisApplication.getAppContext().trackEvent("CSULB",
                Integer.toString(routeItem.getID()), "GetVehicles");
    }

    /**
     * Only markers whose position is in the stop index are handled. The snippet is reset and
     * rebuilt from the stops of active routes at that spot: a CSULB stop appends its route name at
     * once, and an LBT stop sends one stop-times request whose reply appends text later. Other
     * markers, such as vehicles, just show their info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        //for a stop marker, list the active routes serving it; LBT routes also get their next arrival
        if (mHashStopMapLatLng != null && mHashStopMapLatLng.containsKey(marker.getPosition())) {
            // Starts from an empty snippet so text from an earlier click is not repeated. A reply
            // still in flight from that earlier click can still append to it, though.
            marker.setSnippet(null);
            Set<StopItem> stopItemsSet = mHashStopMapLatLng.get(marker.getPosition());
            for (StopItem stopItem : stopItemsSet) {
                // Stops of hidden routes stay in the index, so this check keeps them out of the
                // snippet.
                if (mHashMapActivedRouteItems.containsKey(stopItem.getRouteID())) {
                    //CSULB stops have no arrival times, only the route name is shown
                    if (stopItem.getDirectionName().equals(CSULBwebAPI.API_WebCSULBShuttle)) {
                        // Route names are appended with no separator between them.
                        marker.setSnippet(
                                (marker.getSnippet() == null ? "" : marker.getSnippet())
                                        + mHashMapActivedRouteItems.get(stopItem.getRouteID())
                                        .getRteName());
                        continue;
                    }

                    // The request names the route, direction and stop, and asks for arrival times.
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("routeID", stopItem.getRouteID());
                        jsonBody.put("directionID", stopItem.getDirectionID());
                        jsonBody.put("stopID", stopItem.getStopID());
                        jsonBody.put("useArrivalTimes", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                            Method.POST,
                            LBTwebAPI.API_LBT_GetStopTimes,
                            jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(TAG, response.toString());
                                    try {
                                        JSONArray jsonArrayStopTimes = response.getJSONObject("d")
                                                .getJSONArray("stops");
                                        // Only the first crossing of the first stop entry is used.
                                        // If there are no entries, the crossings are null, or the
                                        // crossings are empty, the text stays "No arrivals".
                                        String arrivals = "No arrivals";
                                        if (jsonArrayStopTimes.length() > 0) {
                                            JSONObject jsonstopT = jsonArrayStopTimes.getJSONObject(0);
                                            if (!jsonstopT.isNull("crossings")) {//avoid the case when no arrivals
                                                JSONArray jsonArraycrossings =
                                                        jsonstopT.getJSONArray("crossings");
                                                if (jsonArraycrossings.length() > 0) {
                                                    JSONObject crossing =
                                                            jsonArraycrossings.getJSONObject(0);
                                                    // A scheduled time with its period is shown only
                                                    // when countdown is null and schedTime is present.
                                                    // In every other case the countdown text is shown.
                                                    if (crossing.isNull("countdown") &&
                                                            !crossing.isNull("schedTime")) {
                                                        //clock face one oclock
                                                        arrivals = new String(Character.toChars(0x1F551)) +
                                                                crossing.getString("schedTime") +
                                                                crossing.getString("schedPeriod");
                                                    } else {
                                                        //hourglass
                                                        arrivals = new String(Character.toChars(0x23F3)) +
                                                                crossing.getString("countdown");
                                                    }
                                                }
                                            }
                                        }

                                        // The reply is dropped if the user closed the window or hid
                                        // the route meanwhile. Hiding and re-showing is what makes
                                        // the open window display the changed snippet.
                                        if (marker.isInfoWindowShown() &&
                                                mHashMapActivedRouteItems.containsKey(stopItem.getRouteID())) {
                                            // An entry is appended as "Rte " replaced by "#" and
                                            // trimmed, then the arrival text, then "; ". For
                                            // example, "Rte 1" becomes "#1" followed by the
                                            // arrival text.
                                            marker.hideInfoWindow();
                                            marker.setSnippet(
                                                    (marker.getSnippet() == null ? "" : marker
                                                            .getSnippet()) +
                                                            mHashMapActivedRouteItems.get(
                                                                    stopItem.getRouteID()).getRteName()
                                                                    .replace("Rte ", "#").trim() +
                                                            arrivals + "; ");
                                            marker.showInfoWindow();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                                    ToastNoInternet();
                                }
                            });

                    // Every stop-times request shares one tag, the endpoint constant, unlike the
                    // per-route tags above.
                    RequestVolleyManager.instance.addToRequestQueue(jsonObjReq, LBTwebAPI.API_LBT_GetStopTimes);
                    thisApplication.getAppContext().trackEvent(
                            "StopTime", jsonBody.toString(), "GetStopTimes");
                }
            }
        }
        // Shows the window at once with whatever snippet exists, which includes the CSULB route
        // names. LBT arrivals are added as their replies come in.
        marker.showInfoWindow();

        // Returning false also lets the map apply its default click behavior, which moves the
        // camera to the marker.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicking an open info window reruns the click handling, which rebuilds the snippet and
        // fetches fresh LBT arrival times.
        onMarkerClick(marker);
    }

    private void ToastNoInternet() {
        // getActivity() is null once the fragment is detached, and a late Volley failure then
        // shows no toast. Each failed request shows its own toast.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
