/*
 * Pins how RouteItem splits names and picks colours. An LBT name is split at a dash into the name
 * and sub-name; with no dash, or a dash in front, it stays whole. A shuttle name stays whole under
 * a fixed campus sub-name. The colour follows the id: 3 gives "#282828" and 7 gives "#a68a68".
 */
package ready.minxu.longbeachbuslivetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteItemTest {

    @Test
    public void anLbtNameIsSplitAtItsDash() {
        RouteItem route = new RouteItem(LBTwebAPI.LBT, 12, "12 - Downtown");
        // The kept space before the dash is why AppRun.position trims names.
        assertEquals("12 ", route.getRteName());
        assertEquals("Downtown", route.getRoute_subName());
    }

    @Test
    public void anLbtNameWithoutADashOrWithOneInFrontStaysWhole() {
        assertEquals("Passport", new RouteItem(LBTwebAPI.LBT, 1, "Passport").getRteName());
        RouteItem leading = new RouteItem(LBTwebAPI.LBT, 1, "-Passport");
        assertEquals("-Passport", leading.getRteName());
        // A dash at the very front does not split; the null sub-name leaves a drawer row's second
        // line empty.
        assertNull(leading.getRoute_subName());
    }

    @Test
    public void aShuttleKeepsItsNameUnderTheCampusSubname() {
        RouteItem route = new RouteItem(CSULBwebAPI.CSULB, 5, "Shuttle A - East");
        assertEquals("Shuttle A - East", route.getRteName());
        assertEquals("CSU Long Beach Shuttle", route.getRoute_subName());
    }

    @Test
    public void theColourIsDerivedFromTheId() {
        assertEquals("#282828", new RouteItem(LBTwebAPI.LBT, 3, "3").getColor());
        assertEquals("#a68a68", new RouteItem(CSULBwebAPI.CSULB, 7, "7").getColor());
    }
}
