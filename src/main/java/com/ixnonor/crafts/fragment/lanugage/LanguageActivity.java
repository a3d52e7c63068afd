/*
 * Builds a language picker at runtime in a plain ListView with no layout file. The codes and the
 * names are filled in the same order, so a tapped position always picks the code that was shown at
 * that position.
 */
package com.ixnonor.crafts.fragment.lanugage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnonor.crafts.exercise_activity.ExerciseFinishActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists English and the app's other languages; the chosen code is stored under "languageset",
 * which SplashScreen applies at the next launch.
 */
public class LanguageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArrayList<String> codes = new ArrayList<String>();
        // English goes first, so position 0 always maps to "en", whatever
        // ExerciseFinishActivity.languageCodes holds.
        codes.add("en");
        codes.addAll(Arrays.asList(ExerciseFinishActivity.languageCodes));
        ArrayList<String> names = new ArrayList<String>();
        for (String code : codes) {
            Locale locale = new Locale(code);
            // Passing the locale to getDisplayLanguage names each language in its own tongue, e.g.
            // "de" shows as "Deutsch" rather than "German".
            names.add(locale.getDisplayLanguage(locale));
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("languageset", codes.get(position)).apply();
                finish();
            }
        });
        setContentView(listView);
    }
}
