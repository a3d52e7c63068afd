/*
 * Shows a fixed "favourites empty" message; there is no list or stored state behind it.
 */
package com.ixnonor.crafts.fragment.favorite;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import coffee.recipes.brew.hot.iced.R;

/**
 * The favourites screen opened from the settings.
 */
public class FavoriteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_text is the same one-TextView layout that the privacy and premium screens fill
        // with their own strings.
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text)).setText(R.string.favorites_empty);
    }
}
