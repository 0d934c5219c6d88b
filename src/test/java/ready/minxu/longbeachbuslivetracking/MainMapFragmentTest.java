/*
 * Drives MainMapFragment through AppRun's drawer and map. It checks what a shown route puts on the
 * map: traces, stop markers with their icons, vehicle markers and the camera. It also covers how
 * hiding and reshowing reuses fetched data, the timed vehicle refresh on the main looper clock,
 * the minor-stop menu item, stop snippets, toasts and analytics hits. Requests are counted two
 * ways: transit.count for calls that reach the server, and logged() for analytics and fragment log
 * lines.
 */
package ready.minxu.longbeachbuslivetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import stubs.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class MainMapFragmentTest extends AppRun {
    /**
     * The prefixes expected in stop snippets, before a countdown and before a clock time.
     */
    private static final String COUNTDOWN = "\u23F3";
    private static final String CLOCK = "\uD83D\uDD51";

    private RouteItem route(String name) {
        return (RouteItem) drawer().getAdapter().getItem(position(name));
    }

    /**
     * Vehicle titles join the route name, " Vehicle Number " and the vehicle id. The kept LBT
     * space gives two spaces, as in "Rte 7  Vehicle Number 1501".
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Stop name to icon, for every stop marker on the map. */
    private TreeMap<String, Integer> stopIcons() {
        // Every marker without the ic_bus icon counts as a stop. The TreeMap sorts titles, so the
        // key lists in the tests are alphabetical; stops sharing a title would collapse into one
        // entry.
        TreeMap<String, Integer> icons = new TreeMap<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getIcon().getResourceId() != R.drawable.ic_bus) {
                icons.put(marker.getTitle(), marker.getIcon().getResourceId());
            }
        }
        return icons;
    }

    /**
     * How many lines logged under this tag hold this text: analytics hits under "GAv4", each sent
     * as its request is queued, and replies under "MainMapFragment", each as it reaches its listener.
     */
    private static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // contains("") is true for every line, so logged(tag, "") counts all lines under the
            // tag.
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    private static void tick(int seconds) {
        // Advances the main looper's clock, running every timer that falls due within that span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private void tapMinorStops() {
        activity.findViewById(R.id.action_stop_control).performClick();
    }

    @Test
    public void anLbtRouteShowsItsTraceTimePointStopsAndVehicles() throws Exception {
        tapRoute("Rte 7");
        // Two traces, and five markers: three time-point stops and two vehicles.
        waitFor(() -> map.getPolylines().size() == 2 && map.getMarkers().size() == 5);
        for (Polyline polyline : map.getPolylines()) {
            assertEquals(Color.parseColor(route("Rte 7").getColor()), polyline.getColor());
            assertEquals(6f, polyline.getWidth(), 0f);
        }
        assertEquals(new LatLng(33.7830, -118.1146), map.getPolylines().get(0).getPoints().get(5));
        assertEquals(Arrays.asList("7th St & Redondo Ave", "CSULB Transit Center", "Long Beach Blvd & 1st St"),
                new ArrayList<>(stopIcons().keySet()));
        Marker bus = marker("Rte 7  Vehicle Number 1501");
        assertEquals("\uD83D\uDEB2\u267F WiFi", bus.getSnippet());
        assertEquals(80f, bus.getRotation(), 0f);
        assertEquals(new LatLng(33.7701, -118.1937), bus.getPosition());
        // Vehicle 1502 is expected to have no snippet at all, unlike 1501.
        assertNull(marker("Rte 7  Vehicle Number 1502").getSnippet());
        assertEquals(new LatLng(33.7745, -118.1801), map.getCamera().target);
        assertEquals(11f, map.getCamera().zoom, 0f);
    }

    @Test
    public void aShuttleRouteShowsItsTraceStopsAndVehicles() throws Exception {
        tapRoute("Shuttle A");
        // One trace, and four markers: three stops and one cart.
        waitFor(() -> map.getPolylines().size() == 1 && map.getMarkers().size() == 4);
        Polyline trace = map.getPolylines().get(0);
        assertEquals(Color.parseColor(route("Shuttle A").getColor()), trace.getColor());
        assertEquals(3f, trace.getWidth(), 0f);
        assertEquals(5, trace.getPoints().size());
        TreeMap<String, Integer> icons = stopIcons();
        assertEquals(Arrays.asList("Library", "Pyramid", "Transit Center"), new ArrayList<>(icons.keySet()));
        assertEquals(Arrays.asList(R.drawable.ic_stop_bb, R.drawable.ic_stop_bb, R.drawable.ic_stop_bb),
                new ArrayList<>(icons.values()));
        Marker cart = marker("Shuttle A Vehicle Number Cart 3");
        assertEquals(45f, cart.getRotation(), 0f);
        assertEquals(new LatLng(33.7830, -118.1146), map.getCamera().target);
        assertEquals(13f, map.getCamera().zoom, 0f);
    }

    @Test
    public void tappingAShownRouteHidesItAndShowingItAgainAsksOnlyForVehicles() throws Exception {
        tapRoute("Rte 7");
        tapRoute("Shuttle A");
        // Rte 7 gives 2 traces and 5 markers, Shuttle A gives 1 trace and 4 markers, so 3 traces
        // and 9 markers in all.
        waitFor(() -> map.getPolylines().size() == 3 && map.getMarkers().size() == 9);
        tapRoute("Rte 7");
        // Hiding takes effect at once, with no request: Rte 7's traces and markers go, while
        // Shuttle A's stops stay.
        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList("Library", "Pyramid", "Transit Center"), new ArrayList<>(stopIcons().keySet()));
        tapRoute("Shuttle A");
        assertTrue(map.getMarkers().isEmpty() && map.getPolylines().isEmpty());

        tapRoute("Rte 7");
        // Showing Rte 7 again restores its traces, stops and camera at once from the data already
        // fetched. Only the vehicles are asked for again, so getVehicles reaches 2 while
        // getRouteTrace and getStops stay at 1.
        assertEquals(2, map.getPolylines().size());
        assertEquals(3, stopIcons().size());
        assertEquals(new LatLng(33.7745, -118.1801), map.getCamera().target);
        waitFor(() -> map.getMarkers().size() == 5 && transit.count("getVehicles") == 2);
        assertEquals(1, transit.count("getRouteTrace"));
        assertEquals(1, transit.count("getStops"));

        int replied = logged("MainMapFragment", "");
        // Showing and then hiding Rte 21 before it answers: its three replies (trace, stops,
        // vehicles) still reach the fragment's log, but the map keeps only Rte 7's two traces and
        // five markers.
        tapRoute("Rte 21");
        tapRoute("Rte 21");
        waitFor(() -> logged("MainMapFragment", "") == replied + 3);
        assertEquals(2, map.getPolylines().size());
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void ticksRedrawShuttleVehiclesAndAskAgainForATraceOrStopsThatFailed() throws Exception {
        transit.stop();
        tapRoute("Shuttle A");
        // With the server down, the trace, stops and vehicles requests each fail, giving three
        // toasts.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // Reassigned so that @After stops the new server.
        transit = TransitServer.start();
        // The first tick asks again for the failed trace and stops along with the vehicles.
        // Waypoints and Stops each reach the new server once, so data fetched successfully is not
        // asked for again.
        tick(5);
        waitFor(() -> map.getPolylines().size() == 1 && map.getMarkers().size() == 4);
        LatLng before = marker("Shuttle A Vehicle Number Cart 3").getPosition();
        tick(5);
        waitFor(() -> !before.equals(marker("Shuttle A Vehicle Number Cart 3").getPosition()));
        assertEquals(4, map.getMarkers().size());
        assertEquals(1, transit.count("Waypoints"));
        assertEquals(1, transit.count("Stops"));
    }

    @Test
    public void lbtVehiclesAreAskedForEvery25Seconds() throws Exception {
        tapRoute("Rte 21");
        List<Integer> asked = new ArrayList<>();
        // Checks at seconds 0, 5, …, 50, each before its tick, and records the second at which the
        // GetVehicles hit count rises: 1 at second 0, 2 at 25, 3 at 50.
        for (int second = 0; second <= 50; second += 5) {
            if (logged("GAv4", "&el=GetVehicles") > asked.size()) {
                asked.add(second);
            }
            tick(5);
        }
        assertEquals(Arrays.asList(0, 25, 50), asked);
        waitFor(() -> transit.count("getVehicles") == 3);
    }

    @Test
    public void everyShownLbtRouteAsksForItsVehiclesOnTheSameTick() {
        ArrayList<RouteItem> routes = new ArrayList<>();
        // Each call passes the grown list and the index of its newest route, as a drawer tap
        // would.
        for (int id = 1; id <= 5; id++) {
            routes.add(new RouteItem(LBTwebAPI.LBT, id, "Rte " + id + " - Test"));
            fragment().onNavigationDrawerItemSelected(routes, id - 1);
        }
        // One shared 25-second tick: each route's GetVehicles hit appears twice, once when it was
        // shown and once on this tick.
        tick(25);
        for (int id = 1; id <= 5; id++) {
            assertEquals(2, logged("GAv4", "{\"routeID\":" + id + "}, &ec=LBT, &el=GetVehicles"));
        }
    }

    @Test
    public void pauseStopsTheTicksAndResumeRestartsThem() throws Exception {
        tapRoute("Shuttle A");
        controller.pause();
        tick(60);
        int paused = logged("GAv4", "&el=GetVehicles");
        // Up to two hits are allowed, since the tap itself asks once before the pause.
        assertTrue(paused <= 2);
        controller.resume();
        // Resume asks at once, within half a second; one more 5-second tick brings the next hit,
        // the shuttle's period.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(paused + 1, logged("GAv4", "&el=GetVehicles"));
        tick(5);
        assertEquals(paused + 2, logged("GAv4", "&el=GetVehicles"));
        // Waits for the server to see every request before the test ends.
        waitFor(() -> transit.count("Vehicles") == paused + 2);
    }

    @Test
    public void theMenuItemShowsAndHidesTheMinorStops() throws Exception {
        tapRoute("Rte 7");
        waitFor(() -> map.getMarkers().size() == 5);
        tapMinorStops();
        // Minor stops shown: 5 stops instead of the 3 time points; a second click leaves only the
        // time points.
        assertEquals(5, stopIcons().size());
        tapMinorStops();
        assertEquals(Arrays.asList("7th St & Redondo Ave", "CSULB Transit Center", "Long Beach Blvd & 1st St"),
                new ArrayList<>(stopIcons().keySet()));
    }

    @Test
    public void theStopIconTellsInboundFromOtherDirectionsAndTimePointsFromMinorStops() throws Exception {
        // Turned on before the tap, so the first stops reply already draws minor stops: 5 stops
        // plus 2 vehicles make the 7 markers.
        tapMinorStops();
        tapRoute("Rte 7");
        waitFor(() -> map.getMarkers().size() == 7);
        TreeMap<String, Integer> icons = stopIcons();
        assertEquals(R.drawable.ic_stop_gb, (int) icons.get("Long Beach Blvd & 1st St"));
        assertEquals(R.drawable.ic_stop_gs, (int) icons.get("7th St & Alamitos Ave"));
        assertEquals(R.drawable.ic_stop_bs, (int) icons.get("7th St & Bellflower Blvd"));
        assertEquals(R.drawable.ic_stop_bb, (int) icons.get("CSULB Transit Center"));
    }

    @Test
    public void aStopListsTheShownRoutesServingItWithTheirArrivalsAndItsWindowAsksAgain() throws Exception {
        tapRoute("Rte 7");
        tapRoute("Shuttle A");
        waitFor(() -> map.getMarkers().size() == 9);
        Marker shared = marker("CSULB Transit Center");
        // Clicking opens the info window and asks for arrivals. The snippet names the other shown
        // route serving this stop, then Rte 7's arrival with its countdown; clicking the window
        // asks again and gives the same text.
        map.clickMarker(shared);
        assertTrue(shared.isInfoWindowShown());
        String expected = "Shuttle A#7" + COUNTDOWN + "12 min; ";
        waitFor(() -> expected.equals(shared.getSnippet()));
        map.clickInfoWindow(shared);
        waitFor(() -> transit.count("getStopTimes") == 2 && expected.equals(shared.getSnippet()));

        Marker shuttleStop = marker("Transit Center");
        map.clickMarker(shuttleStop);
        // After Rte 7 is hidden, the open shuttle stop is expected to list only Shuttle A, with no
        // arrival text.
        tapRoute("Rte 7");
        waitFor(() -> logged("MainMapFragment", "crossings") == 3);
        assertEquals("Shuttle A", shuttleStop.getSnippet());
    }

    @Test
    public void theArrivalTextIsTheScheduledTimeWithoutACountdownElseNoArrivals() throws Exception {
        tapMinorStops();
        tapRoute("Rte 7");
        waitFor(() -> map.getMarkers().size() == 7);
        // Each stop's snippet is "#", the route number, the arrival text and "; ". The arrival
        // text is a clock time when the server gives a scheduled time with no countdown, else "No
        // arrivals".
        String[][] cases = {
                {"7th St & Redondo Ave", "#7" + CLOCK + "10:45PM; "},
                {"7th St & Alamitos Ave", "#7No arrivals; "},
                {"7th St & Bellflower Blvd", "#7No arrivals; "}};
        for (String[] stop : cases) {
            Marker marker = marker(stop[0]);
            map.clickMarker(marker);
            waitFor(() -> stop[1].equals(marker.getSnippet()));
        }
    }

    @Test
    public void aShuttleHeadingLetterTurnsTheVehicle() throws Exception {
        tapRoute("Shuttle B");
        waitFor(() -> map.getMarkers().size() == 3);
        // 225 degrees is the rotation expected from the heading letter the server gives Cart 8.
        assertEquals(225f, marker("Shuttle B Vehicle Number Cart 8").getRotation(), 0f);
    }

    @Test
    public void theShuttleUrlsPutTheRouteIdAfterRoute() {
        // The route id follows "Route/". Stops also carry "Direction/0" and have no trailing
        // slash, unlike Waypoints and Vehicles.
        assertEquals("http://csulbshuttle.com/Route/5/Waypoints/", CSULBwebAPI.API_CSULB_GetWaypoints(5));
        assertEquals("http://csulbshuttle.com/Route/5/Direction/0/Stops", CSULBwebAPI.API_CSULB_GetStops(5));
        assertEquals("http://csulbshuttle.com/Route/5/Vehicles/", CSULBwebAPI.API_CSULB_GetVehicles(5));
    }

    @Test
    public void aFailedRequestShowsTheNoNetworkToast() throws Exception {
        transit.stop();
        tapRoute("Rte 21");
        // Three toasts: the trace, stops and vehicles requests for Rte 21.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenViewAndEachRequestReachAnalytics() throws Exception {
        tapRoute("Rte 7");
        tapRoute("Shuttle A");
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Drops the tracking id before the first space. The Tracker logs its keys sorted,
            // which fixes the order written in the expected strings.
            hits.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        assertTrue(hits.contains("{&cd=Map Fragment, &t=screenview}"));
        assertTrue(hits.contains("{&cd=Map Fragment, &ea={\"routeID\":7}, &ec=LBT, &el=GetRouteTrace, &t=event}"));
        assertTrue(hits.contains("{&cd=Map Fragment, &ea=5, &ec=CSULB, &el=GetVehicles, &t=event}"));
        // Counted straight after the taps, since hits are logged when requests are queued. The
        // wait below lets the replies be drawn before teardown.
        assertEquals(9, hits.size());
        waitFor(() -> map.getMarkers().size() == 9);
    }
}
