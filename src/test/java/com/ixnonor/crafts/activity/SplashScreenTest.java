/*
 * Checks SplashScreen's start-up. From splashThread it forwards a "link" extra to MainActivity,
 * then finishes about two seconds later by the main looper's clock. On creation it also clears the
 * current-course preferences, shows the premium label and applies the stored language from the
 * package-named preferences.
 */
package com.ixnonor.crafts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import coffee.recipes.brew.hot.iced.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launchOpensMainActivityWithTheLinkThenFinishes() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("link", "https://example.org/article/1");
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        SplashScreen splash = controller.get();
        // Only printed to the test log; nothing is asserted on it.
        System.out.println("Splash shows: " + ((TextView) splash.findViewById(R.id.textView)).getText());

        // The start of MainActivity comes from splashThread, so joining it, for at most five
        // seconds, makes the started intent readable.
        splash.splashThread.join(5000);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/article/1", started.getStringExtra("link"));
        System.out.println("Splash opened " + started.getComponent().getShortClassName() + " with link " + started.getStringExtra("link"));

        // At 1900 ms of looper time the splash is still open, and by 2100 ms it is finishing, so
        // its delayed finish falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void clearsTheCourseAndAppliesPremiumAndLanguage() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName(), Context.MODE_PRIVATE);
        // Course 12 is current, so its diet list is cleared along with the other current-course
        // keys, while course 13's list must stay.
        prefs.edit().putString("currentCourseId", "12").putString("dietListJson_12", "[]")
                .putInt("currentCourseIdPos", 3).putString("currentCourseName", "Espresso")
                .putString("dietListJson_13", "[]").putBoolean("premiumapp", true).putString("languageset", "de").apply();

        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertFalse(prefs.contains("currentCourseId") || prefs.contains("dietListJson_12")
                || prefs.contains("currentCourseIdPos") || prefs.contains("currentCourseName"));
        assertTrue(prefs.contains("dietListJson_13"));
        // "premiumapp" true sets textView3 to "PREMIUM".
        assertEquals("PREMIUM", ((TextView) splash.findViewById(R.id.textView3)).getText().toString());
        // "languageset" "de" becomes the default locale of the process.
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
