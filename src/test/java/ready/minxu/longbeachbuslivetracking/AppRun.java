/*
 * Sets up and tears down the app for the Robolectric tests. Before each test it starts a
 * TransitServer, builds MainActivity through setup(), keeps the GoogleMap handed over by the
 * fragment, and waits for the drawer rows. After each test it destroys the activity, then stops
 * the server. The helpers find a route's row by its trimmed name, tap it through the ListView's
 * click path, read each row's text, and pump the main looper while polling a condition.
 */
package ready.minxu.longbeachbuslivetracking;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.TransitServer;

/**
 * Runs the app as it joins itself: the transit stand-in behind the JVM's HTTP proxy, then
 * MainActivity under Robolectric with both route lists loaded into its drawer.
 */
public abstract class AppRun {
    protected TransitServer transit;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected GoogleMap map;

    @Before
    public void startApp() throws Exception {
        transit = TransitServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment().getMapAsync(googleMap -> map = googleMap);
        // Four rows means both replies arrived: two LBT routes and two shuttle routes.
        waitFor(() -> drawer().getAdapter().getCount() == 4);
    }

    /** Ends the activity first: a reply still on its way then reaches a detached fragment. */
    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        transit.stop();
    }

    protected MainMapFragment fragment() {
        return (MainMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected ListView drawer() {
        return activity.findViewById(R.id.left_drawer);
    }

    /** The drawer position of the route whose name, trimmed, is given. */
    protected int position(String name) {
        for (int n = 0; n < drawer().getAdapter().getCount(); n++) {
            if (((RouteItem) drawer().getAdapter().getItem(n)).getRteName().trim().equals(name)) {
                return n;
            }
        }
        throw new AssertionError("no route " + name);
    }

    protected void tapRoute(String name) {
        int n = position(name);
        // Goes through MainActivity's OnItemClickListener, so a tap also closes the drawer, as a
        // real one would; the position doubles as the row id.
        drawer().performItemClick(drawer().getAdapter().getView(n, null, drawer()), n, n);
    }

    /** What each drawer row shows: its two lines, joined by " - ". */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < drawer().getAdapter().getCount(); n++) {
            // A null convertView makes a fresh row each time, filled by MainActivity's getView
            // override.
            View row = drawer().getAdapter().getView(n, null, drawer());
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " - "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** Lets replies arrive on the main looper until done holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check so that results already posted to the main looper are
        // handled. The sleep then gives the network threads time, because their results reach the
        // test only when the looper is idled again.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
