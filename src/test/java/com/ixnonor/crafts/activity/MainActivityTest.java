/*
 * Drives MainActivity through Robolectric and checks what the user sees. The tests cover the full
 * list and its case-insensitive filtering, the settings button, the one-time permission request
 * and the handling of a "link" extra. shownRows forces a layout so the rows can be read as text.
 * Launches within one test share the package-named preferences, so a second launch sees the flag
 * stored by the first.
 */
package com.ixnonor.crafts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import coffee.recipes.brew.hot.iced.R;

import com.ixnonor.crafts.fragment.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ArrayList<String> shownRows(MainActivity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // Without an explicit measure and layout the RecyclerView has no children to read. At 1080
        // by 5000 pixels every row is bound at once; a list taller than that would be cut short
        // here.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1080, 5000);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Each child is cast to TextView, so the root of result_item must itself be the text
            // view.
            rows.add(((TextView) recyclerView.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void searchListsEverythingThenFiltersIgnoringCase() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] all = activity.getResources().getStringArray(R.array.search_items);
        // searchList must equal the array in order, with no extra or repeated entries.
        assertEquals(Arrays.asList(all), activity.searchList);
        assertEquals(Arrays.asList(all), shownRows(activity));

        EditText searchBox = activity.findViewById(R.id.search_box);
        View noResults = activity.findViewById(R.id.noresults);
        // Setting the text alone triggers the filter. "MACCHIATO" matches both names containing
        // "Macchiato", whatever the case, and they stay in list order.
        searchBox.setText("MACCHIATO");
        assertEquals(Arrays.asList("Macchiato", "Iced Caramel Macchiato"), shownRows(activity));
        assertEquals(View.GONE, noResults.getVisibility());

        // "tea" matches no name, so the list empties and noresults becomes visible.
        searchBox.setText("tea");
        assertEquals(0, shownRows(activity).size());
        assertEquals(View.VISIBLE, noResults.getVisibility());

        // An empty query shows every row again and hides noresults.
        searchBox.setText("");
        assertEquals(all.length, shownRows(activity).size());
        assertEquals(View.GONE, noResults.getVisibility());
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForNotificationsOnlyWhileNotAsked() {
        // No permission is granted here, so on Android 13 or later the first launch requests
        // POST_NOTIFICATIONS and stores the flag.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("NotifyPermissionAsked", false));

        // The second launch reads the stored flag and requests nothing.
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void opensTheLinkExtraOnlyWhenGiven() {
        // With the permission granted, these launches make no permission request, so the only
        // started activity is the viewer for the link.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String link = "https://example.com/article/grind-size";
        Intent withLink = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("link", link);
        // buildActivity is used because it takes the launching intent that carries the extra.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, withLink).setup().get();
        Intent started = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(link), started.getData());

        // A launch without the extra starts nothing.
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity());
    }
}
