/*
 * Gives the app one Volley queue, started lazily. Every request goes through addToRequestQueue.
 * Its first call builds the queue over a disk cache in the app's cache folder and a HurlStack
 * network and starts its threads; every call then tags the request and queues it.
 */
package ready.minxu.longbeachbuslivetracking.VolleyUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import ready.minxu.longbeachbuslivetracking.thisApplication;

/**
 * The app's one Volley queue, made from the application context on first use. It is built from
 * its parts, as Volley.newRequestQueue also names the Apache HTTP client that Android no longer
 * has.
 */
public enum RequestVolleyManager {
    instance;

    private RequestQueue mRequestQueue;

    /**
     * Synchronized so that two first calls cannot each build and start a queue.
     */
    public synchronized <T> void addToRequestQueue(Request<T> request, String tag) {
        if (mRequestQueue == null) {
            // Needs thisApplication.onCreate to have run, since getAppContext returns null before
            // then.
            File cacheDir = new File(thisApplication.getAppContext().getCacheDir(), "volley");
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        request.setTag(tag);
        mRequestQueue.add(request);
    }
}
