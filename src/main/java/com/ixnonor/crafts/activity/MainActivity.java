/*
 * Hosts the search screen. onCreate loads the searchable names from a string array into searchList
 * and, on a fresh start, puts SearchFragment into the container and hands any "link" extra to a
 * viewer. It then wires the settings button and runs askNotificationPermission, which reads and
 * writes the package-named preferences that other screens can clear.
 */
package com.ixnonor.crafts.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import coffee.recipes.brew.hot.iced.R;

import com.ixnonor.crafts.fragment.SearchFragment;
import com.ixnonor.crafts.fragment.settings.SettingsActivity;

import helper.SearchHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The screen the splash opens: shows SearchFragment over searchList and a button to the settings.
 * A "link" extra (from a tapped push notification, via SplashScreen) is opened on a fresh start.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each activity instance starts with an empty list and fills it once in onCreate, so a
     * recreation rebuilds the entries rather than doubling them.
     */
    public ArrayList<String> searchList = new ArrayList<String>();
    public SearchHelper searchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        searchList.addAll(Arrays.asList(getResources().getStringArray(R.array.search_items)));
        searchHelper = new SearchHelper(this, null, null);

        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // savedInstanceState is null only on the first creation, so a rotation neither stacks a
        // second SearchFragment nor opens the link again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SearchFragment()).commit();
            String link = getIntent().getStringExtra("link");
            if (link != null && !link.isEmpty()) {
                // An ACTION_VIEW for a URI that no installed app handles throws, so the catch only
                // logs and keeps the main screen up.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        askNotificationPermission();
    }

    /**
     * On Android 13 and later, asks once for POST_NOTIFICATIONS; SettingsFragment clears
     * NotifyPermissionAsked so that the next start asks again.
     */
    void askNotificationPermission() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !prefs.getBoolean("NotifyPermissionAsked", false)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 33);
            // The flag is written as soon as the request is made, not when the user answers, so a
            // dismissed dialog is not shown again. Below Android 13 the flag is never written.
            prefs.edit().putBoolean("NotifyPermissionAsked", true).apply();
        }
    }
}
