/*
 * Sets up process-wide state when the app starts: the day/night mode saved under "themeOfApp" in
 * the package-named preferences, and on Android 8 and later the notification channels that the
 * messaging service posts to. It also holds a single Analytics tracker that is built lazily.
 */
package com.ixnonor.crafts;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import coffee.recipes.brew.hot.iced.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    /**
     * Applies the theme stored by the settings (the system's when unset) and creates the two
     * channels that MyFirebaseMessagingService posts to.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel("Others", getString(R.string.channel_others), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("BeautyTips", getString(R.string.channel_beauty_tips), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Creates the tracker from the global_tracker1 XML configuration on the first call and returns
     * that same instance afterwards; synchronized so two threads making the first call cannot
     * build two trackers.
     */
    public synchronized Tracker getTracker() {
        if (mTracker==null){

            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
            mTracker = googleAnalytics.newTracker(R.xml.global_tracker1);
        }

        return mTracker;
    }
}
