/*
 * Shows either the preferences text or the premium offer in the shared single-text layout, chosen
 * by the launching intent.
 */
package com.ixnonor.crafts.onboarding_activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import coffee.recipes.brew.hot.iced.R;

/**
 * The premium and preferences screen the settings cards open: the preferences for "changePrefs",
 * otherwise the premium offer. The app has no billing library, so nothing here can be bought and
 * no purchase key is set.
 */
public class OnBoardingMainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only whether "changePrefs" is present is checked; its value, even false, still selects
        // the preferences text.
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text)).setText(getIntent().hasExtra("changePrefs") ? R.string.preferences_text : R.string.premium_offer);
    }
}
