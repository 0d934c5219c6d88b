/*
 * Stand-in for Google Analytics (it reports to Google's servers): it makes trackers whose hits are
 * logged and never sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // Each call makes a new instance here, unlike Google Analytics, whose getInstance returns
        // one shared instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
