/*
 * Fills the map screen's route drawer and passes taps on to the map. onCreate reuses or adds the
 * MainMapFragment, binds a two-line adapter to mRouteItems, then sends one POST for the LBT routes
 * and one GET for the CSULB routes. Both requests run at once. Each reply appends its routes to
 * the shared list and notifies the adapter, so the drawer's order follows the order in which the
 * replies arrive. A tap passes the whole list and the tapped position to the fragment and closes
 * the drawer; a failed request of either kind only shows the no-network toast.
 */
package ready.minxu.longbeachbuslivetracking;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ready.minxu.longbeachbuslivetracking.VolleyUtil.RequestVolleyManager;

/**
 * The launcher: the map screen, with a drawer listing the routes of both agencies. Tapping a row
 * shows or hides that route on the map.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Backs the adapter directly, since ArrayAdapter keeps the list it is given, so replies add
     * rows just by appending here. The fragment is handed this same list on a tap, and ListView
     * positions index into it; that only holds while entries are appended and never reordered.
     */
    private final ArrayList<RouteItem> mRouteItems = new ArrayList<>();
    private ArrayAdapter<RouteItem> mAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private MainMapFragment mMapFragment;

    /**
     * Shared by both route requests, so a start with no network shows two toasts, one per request.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(MainActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The map fragment is retained over rotations, so it is added only once.
        mMapFragment = (MainMapFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mMapFragment == null) {
            mMapFragment = new MainMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mMapFragment).commit();
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // Passing android.R.id.text1 makes the base getView write toString() there. The override
        // below then writes the route name over it and fills text2, which the base class leaves
        // untouched.
        mAdapter = new ArrayAdapter<RouteItem>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, mRouteItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A null sub-name, as for an LBT name with no inner dash, leaves the second line
                // empty.
                RouteItem route = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(route.getRteName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(route.getRoute_subName());
                return view;
            }
        };
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMapFragment.onNavigationDrawerItemSelected(mRouteItems, position);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });

        // Both requests are queued together and nothing orders their replies, so either agency's
        // rows may come first.
        loadLBTRoutes();
        loadCSULBRoutes();
    }

    private void loadLBTRoutes() {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.POST,
                LBTwebAPI.API_LBT_GetRoutes, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // LBT routes come wrapped under "d". If that key is missing,
                            // getJSONArray throws and the catch below only logs, with no rows and
                            // no toast.
                            JSONArray jsonRoutes = response.getJSONArray("d");
                            for (int n = 0; n < jsonRoutes.length(); n++) {
                                JSONObject jRoute = jsonRoutes.getJSONObject(n);
                                // A bad entry midway ends the loop by exception: entries before it
                                // stay in the list, but the notifyDataSetChanged below is skipped.
                                mRouteItems.add(new RouteItem(LBTwebAPI.LBT, jRoute.getInt("id"),
                                        jRoute.getString("name")));
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, mErrorListener);

        RequestVolleyManager.instance.addToRequestQueue(jsonObjReq, "LBT");
        // The hit is logged when the request is queued, not when it is answered; its action is the
        // request body as text.
        thisApplication.getAppContext().trackEvent("LBT", "{}", "GetRoutes");
    }

    private void loadCSULBRoutes() {
        // Unlike LBT, this request has no body, and the reply is a bare array read with the
        // capitalised keys "ID" and "Name".
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Method.GET,
                CSULBwebAPI.API_CSULB_GetRoutes, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int n = 0; n < response.length(); n++) {
                                JSONObject jRoute = response.getJSONObject(n);
                                mRouteItems.add(new RouteItem(CSULBwebAPI.CSULB, jRoute.getInt("ID"),
                                        jRoute.getString("Name")));
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, mErrorListener);

        RequestVolleyManager.instance.addToRequestQueue(jsonArrayReq, "CSULB");
        thisApplication.getAppContext().trackEvent("CSULB", "Region/0", "GetRoutes");
    }
}
