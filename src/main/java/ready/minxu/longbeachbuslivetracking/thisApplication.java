/*
 * Keeps the running Application in a static field, along with one analytics tracker built from the
 * ga_trackingId string, so any code can reach both through getAppContext; trackScreenView and
 * trackEvent pass hits to that tracker.
 */
package ready.minxu.longbeachbuslivetracking;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class thisApplication extends Application {
    private static thisApplication mInstance;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
    }

    /**
     * Null until onCreate runs; Android runs it before any activity starts, so activities can rely
     * on it.
     */
    public static thisApplication getAppContext() {
        return mInstance;
    }

    public void trackScreenView(String screenName) {
        // The name stays set on the tracker, so every later event hit carries it too.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
}
