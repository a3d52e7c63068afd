/*
 * Shows one of two fixed strings in the shared single-text layout, chosen by an intent extra.
 */
package com.ixnonor.crafts.onboarding_activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import coffee.recipes.brew.hot.iced.R;

/**
 * Shows the terms of use for the "termsofuse" extra, otherwise the privacy policy.
 */
public class PrivacyAndTerms extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of "termsofuse" counts; an intent with it set to false still shows the
        // terms.
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text)).setText(getIntent().hasExtra("termsofuse") ? R.string.terms_of_use_text : R.string.privacy_policy_text);
    }
}
