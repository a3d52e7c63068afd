/*
 * Robolectric tests that drive SettingsActivity and the screens it opens. Each test writes flags
 * into the app's private preferences before creating the activity, because the activity reads them
 * when it is built. It then clicks a card and checks three things: the label shown, the value
 * stored back into the same preferences, and the intent the shadow application recorded. Other
 * tests cover PrivacyAndTerms, LanguageActivity, and AnalyticsApplication.onCreate reapplying the
 * stored theme.
 */
package com.ixnonor.crafts.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import coffee.recipes.brew.hot.iced.R;

import com.ixnonor.crafts.AnalyticsApplication;
import com.ixnonor.crafts.activity.SignupActivity;
import com.ixnonor.crafts.fragment.favorite.FavoriteActivity;
import com.ixnonor.crafts.fragment.lanugage.LanguageActivity;
import com.ixnonor.crafts.onboarding_activity.OnBoardingMainActivity;
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file is named after the package; flags written here reach the activity only if it reads
     * the same file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    /**
     * setupActivity runs create, start and resume, so the cards and their labels are filled in
     * before any assertion.
     */
    private SettingsActivity open() {
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the card and returns the intent it started. */
    private Intent click(SettingsActivity activity, int id) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each click
        // consumes exactly one intent. If the click started nothing, the result is null and
        // assertOpens fails with a NullPointerException.
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Only the target class name is compared; the tests check extras separately.
     */
    private static void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void versionAndScreenCards() {
        SettingsActivity activity = open();
        assertEquals("Version 1.0", text(activity, R.id.version));

        Intent intent = click(activity, R.id.RemoveAds);
        assertOpens(OnBoardingMainActivity.class, intent);
        // Each extra carries its own key as its value, e.g. "changePrefs" maps to "changePrefs".
        assertEquals("fromCardView", intent.getStringExtra("fromCardView"));
        intent = click(activity, R.id.changePrefs);
        assertOpens(OnBoardingMainActivity.class, intent);
        assertEquals("changePrefs", intent.getStringExtra("changePrefs"));
        assertOpens(SignupActivity.class, click(activity, R.id.newCategory));
        intent = click(activity, R.id.privacyPolicy);
        assertOpens(PrivacyAndTerms.class, intent);
        assertEquals("privacy", intent.getStringExtra("privacy"));
        intent = click(activity, R.id.TermsOfUse);
        assertOpens(PrivacyAndTerms.class, intent);
        assertEquals("termsofuse", intent.getStringExtra("termsofuse"));
        assertOpens(FavoriteActivity.class, click(activity, R.id.favs));
    }

    @Test
    public void languageCardOnlyWithMultipleLanguages() {
        // With no "multiplelanguages" flag stored, the card is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.changelanguage).getVisibility());

        // A second activity is opened after setting the flag, because the card's visibility is
        // decided when the activity is created.
        prefs.edit().putBoolean("multiplelanguages", true).apply();
        SettingsActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.changelanguage).getVisibility());
        assertOpens(LanguageActivity.class, click(activity, R.id.changelanguage));
    }

    @Test
    public void shareRateAndMoreApps() {
        SettingsActivity activity = open();
        String storeLink = "https://play.google.com/store/apps/details?id=" + app.getPackageName();

        // Sharing goes through a chooser; the actual ACTION_SEND intent with the store link is
        // wrapped in EXTRA_INTENT.
        Intent chooser = click(activity, R.id.tellFriendRelative);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(storeLink, send.getStringExtra(Intent.EXTRA_TEXT));

        // By default the shadow does not check whether an intent resolves, so the market: intent
        // is simply recorded.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), click(activity, R.id.RateApp).getData());
        assertEquals("https", click(activity, R.id.moreappsRelative).getData().getScheme());
    }

    @Test
    public void rateFallsBackToTheWebWithoutAMarket() {
        // This registers a fake activity that handles https VIEW intents and turns on activity
        // checking. A market: intent then has no handler, and the test expects the activity to
        // fall back to the web store link.
        ComponentName browser = new ComponentName("a.browser", "a.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);

        Intent intent = click(open(), R.id.RateApp);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()), intent.getData());
    }

    @Test
    public void notificationCardTogglesWithPermission() {
        // With POST_NOTIFICATIONS granted, the card starts in the on state.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity activity = open();
        assertEquals(app.getString(R.string.notify_on), text(activity, R.id.autoMayarrow));

        activity.findViewById(R.id.autoMay).performClick();
        assertEquals(app.getString(R.string.notify_off), text(activity, R.id.autoMayarrow));
        // The default passed here is true, so a false result proves false was actually written;
        // the check after the second click uses the opposite default for the same reason.
        assertFalse(prefs.getBoolean("notification", true));

        activity.findViewById(R.id.autoMay).performClick();
        assertEquals(app.getString(R.string.notify_on), text(activity, R.id.autoMayarrow));
        assertTrue(prefs.getBoolean("notification", false));
    }

    @Test
    public void belowAndroid13TheStoredNotificationChoiceStays() {
        prefs.edit().putBoolean("notification", true).apply();
        // SDK_INT is forced to S_V2, below Android 13, where no notification permission exists,
        // and the stored choice of true must survive opening. The finally block restores the real
        // value, because the static field would otherwise leak into later tests in the same JVM.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            SettingsActivity activity = open();
            assertEquals(app.getString(R.string.notify_on), text(activity, R.id.autoMayarrow));
            assertTrue(prefs.getBoolean("notification", false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notificationCardWithoutPermissionStartsOffAndAsksAgain() {
        // Permission is not granted and the ask flag is set, so the label reads "off" and false is
        // stored. A click then stores true and clears the flag, so the permission can be requested
        // again.
        prefs.edit().putBoolean("NotifyPermissionAsked", true).apply();
        SettingsActivity activity = open();
        assertEquals(app.getString(R.string.off), text(activity, R.id.autoMayarrow));
        assertFalse(prefs.getBoolean("notification", true));

        activity.findViewById(R.id.autoMay).performClick();
        assertTrue(prefs.getBoolean("notification", false));
        assertFalse(prefs.getBoolean("NotifyPermissionAsked", true));
    }

    @Test
    public void themeCardCyclesForPremiumAndStartAppliesIt() {
        // A monthly subscription makes the user premium: the remove-ads card is disabled and shows
        // the premium text.
        prefs.edit().putBoolean("monthlySubscribed", true).apply();
        SettingsActivity activity = open();
        assertEquals("Auto", text(activity, R.id.darkThemearrow));
        assertFalse(activity.findViewById(R.id.RemoveAds).isEnabled());
        assertEquals(app.getString(R.string.premium_user), text(activity, R.id.RemoveAdsText));

        // Each click moves Auto to Dark to Light and back to Auto. Three clicks therefore end
        // where they began, and each step both stores the mode under "themeOfApp" and sets it
        // globally.
        int[] modes = {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        String[] labels = {"Dark", "Light", "Auto"};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.darkTheme).performClick();
            assertEquals(labels[i], text(activity, R.id.darkThemearrow));
            // 99 is not a night mode, so a missing key cannot pass by accident.
            assertEquals(modes[i], prefs.getInt("themeOfApp", 99));
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
        }

        // The stored mode (YES) and the global mode (NO) are set to disagree, so the assertion
        // below shows that onCreate reapplies the stored one. The cast holds only while the
        // manifest's application class is AnalyticsApplication.
        prefs.edit().putInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_YES).apply();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((AnalyticsApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void themeCardOffersPremiumToOthers() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.darkTheme).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // For a non-premium user a dialog appears instead, and no theme is stored.
        assertFalse(prefs.contains("themeOfApp"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver their click through a message on the main looper. Idling
        // runs it, so the started intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertOpens(OnBoardingMainActivity.class, intent);
        assertEquals("fromCardView", intent.getStringExtra("fromCardView"));
    }

    @Test
    public void privacyAndTermsShowTheirText() {
        // The same activity shows either text depending on which extra key is present.
        PrivacyAndTerms privacy = Robolectric.buildActivity(PrivacyAndTerms.class,
                new Intent(app, PrivacyAndTerms.class).putExtra("privacy", "privacy")).setup().get();
        PrivacyAndTerms terms = Robolectric.buildActivity(PrivacyAndTerms.class,
                new Intent(app, PrivacyAndTerms.class).putExtra("termsofuse", "termsofuse")).setup().get();
        assertEquals(app.getString(R.string.privacy_policy_text), textOf(privacy));
        assertEquals(app.getString(R.string.terms_of_use_text), textOf(terms));
    }

    private static String textOf(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void languageChoiceIsStoredAndClosesTheList() {
        LanguageActivity activity = Robolectric.setupActivity(LanguageActivity.class);
        // The activity's content view is the list itself; index 2 of its 11 entries is "Deutsch".
        ListView list = (ListView) shadowOf(activity).getContentView();
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Deutsch", list.getAdapter().getItem(2));

        // Picking an entry stores its language code ("de" here) and finishes the list.
        shadowOf(list).performItemClick(2);
        assertEquals("de", prefs.getString("languageset", null));
        assertTrue(activity.isFinishing());
    }
}
