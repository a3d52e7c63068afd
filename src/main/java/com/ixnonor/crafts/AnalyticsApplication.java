package com.ixnonor.crafts;

import android.app.Application;

import coffee.recipes.brew.hot.iced.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds one lazily created analytics tracker for the whole process.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    /**
     * Synchronized so concurrent first callers share one tracker instead of each building its own.
     */
    public synchronized Tracker getTracker() {
        if (mTracker==null){

            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
            mTracker = googleAnalytics.newTracker(R.xml.global_tracker1);
        }

        return mTracker;
    }
}
