/*
 * Stand-in for the LBT WebWatch and CSULB shuttle servers, which can't be had here: one server on
 * 127.0.0.1 answering every endpoint the app calls, from transit.json, for the route, direction or
 * stop asked. Each vehicle moves one point further along its route's first trace line on each
 * request; an unknown route, stop or path answers 404. The app's URLs stay as written: start()
 * points the JVM's HTTP proxy here, and requests are served by their path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitServer {
    /** The path and body of every request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> vehicleRequests = new HashMap<>();
    private final JSONObject data;
    private final HttpServer server;

    public static TransitServer start() throws IOException, JSONException {
        TransitServer transit = new TransitServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(transit.server.getAddress().getPort()));
        return transit;
    }

    private TransitServer() throws IOException, JSONException {
        try (InputStream in = TransitServer.class.getResourceAsStream("/transit.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int count(String pathPart) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.contains(pathPart)).count();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        Object reply;
        try {
            reply = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException | NumberFormatException e) {
            reply = null;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, JSONObject ask) throws JSONException {
        JSONArray lbt = data.getJSONArray("lbt");
        JSONArray csulb = data.getJSONArray("csulb");
        if (path.equals("/Region/0/Routes")) {
            return routes(csulb, "ID", "Name");
        }
        if (path.startsWith("/Route/")) {
            String[] part = path.substring("/Route/".length()).split("/", 2);
            JSONObject route = find(csulb, "ID", Integer.parseInt(part[0]));
            if (route == null || part.length < 2) {
                return null;
            }
            switch (part[1]) {
                case "Waypoints/":
                    return trace(route, "Latitude", "Longitude");
                case "Direction/0/Stops":
                    return route.getJSONArray("stops");
                case "Vehicles/":
                    return vehicles(route, "CSULB" + part[0], "Latitude", "Longitude");
                default:
                    return null;
            }
        }
        JSONObject d = new JSONObject();
        if (path.equals("/tmwebwatch/Arrivals.aspx/getRoutes")) {
            return d.put("d", routes(lbt, "id", "name"));
        }
        JSONObject route = find(lbt, "id", ask.optInt("routeID"));
        if (route == null) {
            return null;
        }
        switch (path) {
            case "/tmwebwatch/GoogleMap.aspx/getRouteTrace":
                return d.put("d", new JSONObject().put("penWidth", route.getInt("penWidth"))
                        .put("polylines", trace(route, "lat", "lon")));
            case "/tmwebwatch/GoogleMap.aspx/getStops":
                JSONArray stops = new JSONArray();
                for (int n = 0; n < route.getJSONArray("stops").length(); n++) {
                    JSONObject stop = new JSONObject(route.getJSONArray("stops").getJSONObject(n).toString());
                    stop.remove("arrivals");
                    stops.put(stop);
                }
                return d.put("d", stops);
            case "/tmwebwatch/GoogleMap.aspx/getVehicles":
                return d.put("d", vehicles(route, "LBT" + route.getInt("id"), "lat", "lon"));
            case "/tmwebwatch/Arrivals.aspx/getStopTimes":
                JSONObject stop = find(route.getJSONArray("stops"), "stopID", ask.optInt("stopID"));
                if (stop == null || stop.getInt("directionID") != ask.optInt("directionID")) {
                    return null;
                }
                JSONObject stopTimes = new JSONObject().put("crossings", stop.get("arrivals"));
                return d.put("d", new JSONObject().put("stops", new JSONArray().put(stopTimes)));
            default:
                return null;
        }
    }

    private static JSONObject find(JSONArray items, String key, int value) throws JSONException {
        for (int n = 0; n < items.length(); n++) {
            if (items.getJSONObject(n).getInt(key) == value) {
                return items.getJSONObject(n);
            }
        }
        return null;
    }

    private static JSONArray routes(JSONArray routes, String id, String name) throws JSONException {
        JSONArray list = new JSONArray();
        for (int n = 0; n < routes.length(); n++) {
            JSONObject route = routes.getJSONObject(n);
            list.put(new JSONObject().put(id, route.getInt(id)).put(name, route.getString(name)));
        }
        return list;
    }

    /** The route's trace lines, each point an object under the agency's own coordinate names. */
    private static JSONArray trace(JSONObject route, String lat, String lon) throws JSONException {
        JSONArray lines = new JSONArray();
        JSONArray trace = route.getJSONArray("trace");
        for (int n = 0; n < trace.length(); n++) {
            JSONArray line = new JSONArray();
            for (int m = 0; m < trace.getJSONArray(n).length(); m++) {
                line.put(point(trace.getJSONArray(n).getJSONArray(m), new JSONObject(), lat, lon));
            }
            lines.put(line);
        }
        return lines;
    }

    private static JSONObject point(JSONArray latLon, JSONObject into, String lat, String lon)
            throws JSONException {
        return into.put(lat, latLon.getDouble(0)).put(lon, latLon.getDouble(1));
    }

    /** The route's vehicles, each one trace point further on than at the last request. */
    private JSONArray vehicles(JSONObject route, String key, String lat, String lon) throws JSONException {
        int asked = vehicleRequests.merge(key, 1, Integer::sum) - 1;
        JSONArray line = route.getJSONArray("trace").getJSONArray(0);
        JSONArray vehicles = new JSONArray();
        for (int n = 0; n < route.getJSONArray("vehicles").length(); n++) {
            JSONObject vehicle = new JSONObject(route.getJSONArray("vehicles").getJSONObject(n).toString());
            int at = (vehicle.getInt("at") + asked) % line.length();
            vehicle.remove("at");
            vehicles.put(point(line.getJSONArray(at), vehicle, lat, lon));
        }
        return vehicles;
    }
}
