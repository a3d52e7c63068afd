/*
 * Runs ExerciseFinishActivity for a pack and checks what it stores and shows. That covers the
 * finished-day record in "finishedData", the week label and day ticks derived from "dateClicked",
 * the time and calorie totals, the Done card back to MainActivity and the share flow. Each test
 * seeds the package-named preferences first, then launches the screen through finish with a
 * "pack_name" extra.
 */
package com.ixnonor.crafts.exercise_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import coffee.recipes.brew.hot.iced.R;

import com.ixnonor.crafts.activity.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExerciseFinishActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Before
    public void registerSounds() {
        for (int id : new int[]{R.raw.applause, R.raw.day_end1, R.raw.day_end2, R.raw.day_end3}) {
            // ShadowMediaPlayer needs media info for every data source it is asked to play. Each
            // sound is registered by its android.resource URI with a 1000 ms duration and no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private ExerciseFinishActivity finish(String pack) {
        // setup runs onCreate, which reads the preferences, so they must be written before this
        // call.
        return Robolectric.buildActivity(ExerciseFinishActivity.class,
                new Intent(app, ExerciseFinishActivity.class).putExtra("pack_name", pack)).setup().get();
    }

    private static String text(ExerciseFinishActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsTheDayTicksTheWeekAndShowsTotals() throws Exception {
        prefs.edit().putInt("dateClicked", 9)
                .putString("finishedData", "[{\"finishCatName\":\"Beginner\",\"finishDay\":8},{\"finishCatName\":\"Advanced\",\"finishDay\":3}]")
                .putLong("totalWorkoutTime", 150).putFloat("metValueSum", 12.5f).apply();
        ExerciseFinishActivity activity = finish("Beginner");

        // Beginner's old day-8 entry is removed and a new day-9 entry appended, so the list still
        // has two entries, with Advanced now first.
        JSONArray finished = new JSONArray(prefs.getString("finishedData", ""));
        assertEquals(2, finished.length());
        assertEquals("Advanced", finished.getJSONObject(0).getString("finishCatName"));
        assertEquals("Beginner", finished.getJSONObject(1).getString("finishCatName"));
        assertEquals(9, finished.getJSONObject(1).getInt("finishDay"));

        // Day 9 falls in days 8 to 14, the second week, and is that week's second day. So the
        // first two ticks show and the third does not, and day two's label is hidden while day
        // three's remains.
        assertEquals("Beginner week 2", text(activity, R.id.textViewPack));
        int[] ticks = {R.id.dayOneTick, R.id.dayTwoTick, R.id.dayThreeTick};
        int[] expected = {View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < ticks.length; i++) {
            assertEquals(expected[i], activity.findViewById(ticks[i]).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.dayTwoText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dayThreeText).getVisibility());

        // 150 seconds show as "2" minutes, so the count is cut down rather than rounded to 3. 12.5
        // shows as "13", so the calorie sum is rounded half up.
        assertEquals("2", text(activity, R.id.totalWorkoutTime));
        assertEquals("Min total", text(activity, R.id.minTotal));
        assertEquals("13", text(activity, R.id.caloriesBurned));
    }

    @Test
    public void shortWorkoutsAreShownInSecondsAndAFullWeekTicksAll() {
        // Day 14 is the seventh day of week two, so the seventh tick shows. 45 seconds is under a
        // minute, so the total stays in seconds.
        prefs.edit().putInt("dateClicked", 14).putLong("totalWorkoutTime", 45).apply();
        ExerciseFinishActivity activity = finish("Beginner");
        assertEquals("45", text(activity, R.id.totalWorkoutTime));
        assertEquals("Sec total", text(activity, R.id.minTotal));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.daySevenTick).getVisibility());
        assertEquals("Beginner week 2", text(activity, R.id.textViewPack));
    }

    @Test
    public void doneReturnsToMainActivity() {
        ExerciseFinishActivity activity = finish("Beginner");
        activity.findViewById(R.id.doneCardView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // Exactly CLEAR_TOP and SINGLE_TOP are set, so an existing MainActivity is brought forward
        // rather than stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
    }

    @Test
    public void shareSavesTheScreenAndSharesItThroughTheProvider() {
        // With storage permission granted, the click saves the screen to a file in the external
        // cache and shares it without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExerciseFinishActivity activity = finish("Beginner");
        activity.findViewById(R.id.shareCardView).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through a content URI under the app's provider authority, not
        // through a file path.
        assertEquals("coffee.recipes.brew.hot.iced.my.package.name.provider", stream.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getPackageName()));
        File image = new File(activity.getExternalCacheDir(), "my_images/Image_123.jpg");
        assertTrue(image.length() > 0);
        // The share card is visible once the share has started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareCardView).getVisibility());
    }

    @Test
    public void shareWithoutStorageAsksForIt() {
        ExerciseFinishActivity activity = finish("Beginner");
        activity.findViewById(R.id.shareCardView).performClick();
        // Without the permission, the click requests it with code 12 and writes no image.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(activity.getExternalCacheDir(), "my_images/Image_123.jpg").exists());
    }
}
