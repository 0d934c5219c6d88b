/*
 * Checks MainActivity as AppRun leaves it: the row texts from both agencies, the minor-stop menu
 * item and the map's location settings. It also checks a second activity built after the location
 * permission is granted, and a start with no server answering.
 */
package ready.minxu.longbeachbuslivetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {

    @Test
    public void startShowsTheMapTheMenuItemAndTheRoutesOfBothAgencies() {
        List<String> rows = rows();
        // Sorted because the order of the rows depends on which reply arrives first. The double
        // space in "Rte 21  - Pine Ave" comes from the kept name "Rte 21 " joined with " - ".
        rows.sort(null);
        assertEquals(Arrays.asList("Rte 21  - Pine Ave", "Rte 7  - Downtown to CSULB",
                "Shuttle A - CSU Long Beach Shuttle", "Shuttle B - CSU Long Beach Shuttle"), rows);
        assertTrue(activity.findViewById(R.id.action_stop_control).isShown());
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void aGrantedLocationPermissionTurnsMyLocationOn() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission only counts for an activity built after it is granted. fragment() then
        // reads this new activity, whose own four rows are awaited before the test ends.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment().getMapAsync(googleMap -> map = googleMap);
        assertTrue(map.isMyLocationEnabled());
        waitFor(() -> drawer().getAdapter().getCount() == 4);
    }

    @Test
    public void routeListsThatFailToLoadShowTheNoNetworkToast() throws Exception {
        transit.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two toasts, one per route request, both from the shared error listener; no rows are
        // added.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, drawer().getAdapter().getCount());
    }
}
