/*
 * Hosts the settings screen by inflating activity_settings and placing a new SettingsFragment in
 * fragment_container_settings. Because the call uses replace, any fragment already in that
 * container is swapped out rather than stacked.
 */
package com.ixnonor.crafts.fragment.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import coffee.recipes.brew.hot.iced.R;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Add SettingsFragment to fragment_container_settings
        SettingsFragment settingsFragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_settings, settingsFragment).commit();
    }
}
