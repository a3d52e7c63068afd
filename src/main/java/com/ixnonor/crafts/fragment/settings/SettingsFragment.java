/*
 * Builds the settings screen as a column of cards, all configured once in onCreateView. It reads
 * the app's private SharedPreferences, named after the package, for premium flags, notification
 * state, theme mode and the multiple-languages flag, and uses them to set labels and visibility.
 * Click listeners then write those same keys back and launch other app screens or external
 * intents, some of which also log a Firebase Analytics event. The prefs field and the theme and
 * notification labels are kept as fields because the listeners read and update them after
 * onCreateView returns. Most steps sit in try/catch blocks that print the error and let the rest
 * of the setup continue.
 */
package com.ixnonor.crafts.fragment.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnonor.crafts.activity.SignupActivity;
import com.ixnonor.crafts.fragment.favorite.FavoriteActivity;
import com.ixnonor.crafts.fragment.lanugage.LanguageActivity;
import com.ixnonor.crafts.onboarding_activity.OnBoardingMainActivity;
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms;

import coffee.recipes.brew.hot.iced.R;

public class SettingsFragment extends Fragment {

    View rootView;
    SharedPreferences prefs;
    /**
     * Theme label; both the initial setup and the dark-theme click listener write Auto, Dark or
     * Light into it.
     */
    TextView themeText;
    /**
     * Notification state label; both the initial setup and the notification card's listener
     * rewrite it.
     */
    TextView notificationText;
    ImageView removeAdsArrow;

    /**
     * Computed once when the view is created; the dark-theme listener does not use it and re-reads
     * the flags on each tap.
     */
    boolean isPremium = false;
    /**
     * Stored notification flag as read at view creation, defaulting to true when the key is unset.
     */
    boolean notificationsOn = true;

    /**
     * Each call builds a new Typeface from the bundled Roboto-Regular.ttf asset, and onCreateView
     * calls it once per styled text view. createFromAsset throws if the asset is missing.
     */
    public Typeface loadTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings2, container, false);

        // Every read and write below, including those made from click listeners, goes through this
        // one preferences file named after the package.
        prefs = requireActivity().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);

        // A user counts as premium if any one of the four flags is true. For example, if only
        // sixMonthSubscribed is stored true, isPremium becomes true.
        isPremium = prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false) || prefs.getBoolean("ConsumablePremiumFullApp", false);
        notificationsOn = prefs.getBoolean("notification", true);

        CardView tellFriend = rootView.findViewById(R.id.tellFriendRelative);
        CardView privacy = rootView.findViewById(R.id.privacyPolicy);
        CardView terms = rootView.findViewById(R.id.TermsOfUse);
        CardView rate = rootView.findViewById(R.id.RateApp);
        CardView morapps = rootView.findViewById(R.id.moreappsRelative);
        CardView removeAds = rootView.findViewById(R.id.RemoveAds);
        CardView notify = rootView.findViewById(R.id.autoMay);
        CardView favs = rootView.findViewById(R.id.favs);
        CardView changeprefs = rootView.findViewById(R.id.changePrefs);
        CardView changeLanguage = rootView.findViewById(R.id.changelanguage);
        CardView newCategory = rootView.findViewById(R.id.newCategory);

        CardView darkTheme = rootView.findViewById(R.id.darkTheme);

        CardView needHelp = rootView.findViewById(R.id.NeedHelpRelative);

        removeAdsArrow = rootView.findViewById(R.id.RemoveAdsarrow);

        try {
            // The more-apps card is hidden only when the package name equals this one exact id.
            if (getContext().getPackageName().equals("draw.animals.stepbystep.tutorial")) {
                morapps.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The help card is hidden on every view creation, and its listener has an empty body.
            needHelp.setVisibility(View.GONE);
            needHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any package name containing the substring kids hides the new-category card; all other
        // package names show it.
        if (getContext().getPackageName().contains("kids")) {
            newCategory.setVisibility(View.GONE);
        } else {
            newCategory.setVisibility(View.VISIBLE);
        }

        String versionNum = "";
        try {
            // Builds the label as "Version " followed by the installed versionName, so a
            // versionName of 2.3 gives "Version 2.3". Only NameNotFoundException is caught here.
            versionNum = "Version " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            TextView versionNumView = rootView.findViewById(R.id.version);
            versionNumView.setText(versionNum);
            versionNumView.setTypeface(loadTypeface(getActivity()));

            Log.d("versionnum", "no: " + versionNum);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("versionnum", "error: " + e.getMessage());
            e.printStackTrace();
        }

        // An exception from any lookup or font load in this block skips the rest of it, including
        // the premium and notification labels set further down.
        try {
            TextView t = rootView.findViewById(R.id.privacyPolicyText1);
            t.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.changelanguageText);
            t.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.TermsOfUseText1);
            t.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.text1);
            t.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.newCategoryText);
            t.setTypeface(loadTypeface(getActivity()));

            themeText = rootView.findViewById(R.id.darkThemearrow);
            themeText.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.text4);
            t.setTypeface(loadTypeface(getActivity()));

            // From here t points at RemoveAdsText, which is the view the premium label is written
            // into.
            t = rootView.findViewById(R.id.RemoveAdsText);
            t.setTypeface(loadTypeface(getActivity()));

            // Premium users see the premium_user string; for everyone else the layout's own text
            // is left unchanged.
            if (isPremium) {
                t.setText(getString(R.string.premium_user));
            }

            notificationText = rootView.findViewById(R.id.autoMayarrow);
            notificationText.setTypeface(loadTypeface(getActivity()));


            // The label follows the stored flag, with notify_on used when the key has never been
            // written.
            if (notificationsOn) {
                notificationText.setText(getString(R.string.notify_on));
            } else {
                notificationText.setText(getString(R.string.notify_off));
            }

            try {
                // On Android 13+, whenever the notification permission is not granted, this
                // overrides the label chosen just above and persists false. The toggle below then
                // starts from off on every view creation, whatever was stored before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    notificationText.setText(getActivity().getResources().getString(R.string.off));
                    prefs.edit().putBoolean("notification", false).apply();
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            t = rootView.findViewById(R.id.autoMayText);
            t.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.favsText);
            t.setTypeface(loadTypeface(getActivity()));

            t = rootView.findViewById(R.id.changePrefsText);
            t.setTypeface(loadTypeface(getActivity()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hiding the arrow and disabling the card means taps no longer deliver clicks, so the
        // remove-ads listener below is reached only by non-premium users.
        if (isPremium) {
            removeAdsArrow.setVisibility(View.GONE);
            removeAds.setEnabled(false);
        }

        try {
            // MODE_NIGHT_FOLLOW_SYSTEM means Auto and is also the default when the key is unset.
            // Any other stored value leaves the label as the layout set it.
            if (prefs.getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                themeText.setText("Auto");
            } else if (prefs.getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) == AppCompatDelegate.MODE_NIGHT_YES) {
                themeText.setText("Dark");
            } else if (prefs.getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) == AppCompatDelegate.MODE_NIGHT_NO) {
                themeText.setText("Light");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            darkTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the four premium flags at tap time instead of using isPremium, so a
                    // purchase recorded after the view was created already unlocks the toggle.
                    if (prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false) || prefs.getBoolean("ConsumablePremiumFullApp", false)) {
                        try {
                            // Cycle the theme: Auto -> Dark -> Light -> Auto
                            if (prefs.getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                                prefs.edit().putInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_YES).apply();
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                themeText.setText("Dark");

                            } else if (prefs.getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) == AppCompatDelegate.MODE_NIGHT_YES) {
                                prefs.edit().putInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_NO).apply();
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                themeText.setText("Light");

                            } else if (prefs.getInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) == AppCompatDelegate.MODE_NIGHT_NO) {
                                prefs.edit().putInt("themeOfApp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM).apply();
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                themeText.setText("Auto");

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Reaching this branch means ConsumablePremiumFullApp was just read as
                        // false, so the dialog is shown on every tap by a non-premium user.
                        boolean premiumConsumed = prefs.getBoolean("ConsumablePremiumFullApp", false);
                        try {
                            if (premiumConsumed == false) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                                alertDialog.setTitle(getString(R.string.discovered_premium));

                                // The positive button opens the onboarding screen with the same
                                // fromCardView extra the remove-ads card sends.
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.get_it_now), (dialog, which) -> {
                                    dialog.dismiss();
                                    try {
                                        Intent intent = new Intent(getActivity(), OnBoardingMainActivity.class);
                                        intent.putExtra("fromCardView", "fromCardView");
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                });

                                alertDialog.show();


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }

            });
        } catch (Exception e) {
            Log.d("settingstheme", "error: " + e.getMessage());
            e.printStackTrace();
        }


        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences immediately, so the onboarding screen
                // started next already reads premiumFromSettings as false.
                prefs.edit().putBoolean("premiumFromSettings", false).apply();
                try {
                    Intent intent = new Intent(getActivity(), OnBoardingMainActivity.class);
                    intent.putExtra("fromCardView", "fromCardView");
                    getActivity().startActivity(intent);
                    Log.d("clickedcard", "ads");

                    // Logging runs after the launch in its own try, so a logging failure is only
                    // printed and does not affect the screen that was opened. The language
                    // parameter defaults to en when languageset is unset.
                    try {
                        String language = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en");
                        Bundle bundle_remove_ads = new Bundle();
                        bundle_remove_ads.putString("language", language);
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        mFirebaseAnalytics.logEvent("settingsPremiumButton", bundle_remove_ads);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        newCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens SignupActivity, then logs settingsRequestCategory with the same
                    // language parameter used by the other events.
                    Intent intent = new Intent(getContext(), SignupActivity.class);
                    startActivity(intent);

                    // Log the request category event
                    try {
                        String language = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en");
                        Bundle bundleRequestCategory = new Bundle();
                        bundleRequestCategory.putString("language", language);
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        mFirebaseAnalytics.logEvent("settingsRequestCategory", bundleRequestCategory);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles based on the stored flag, not the notificationsOn field, so repeated
                // taps alternate correctly. With the key unset the flag reads true, so the first
                // tap turns notifications off. On Android 13+ without permission, onCreateView has
                // already stored false, so the first tap turns them on.
                if (!prefs.getBoolean("notification", true)) {
                    notificationText.setText(getString(R.string.notify_on));
                    prefs.edit().putBoolean("notification", true).apply();

                    // On Android 13+, reset the permission-asked flag while the permission is missing
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            try {
                                // Clearing NotifyPermissionAsked lets code that checks this flag
                                // treat the permission as not yet requested.
                                prefs.edit().putBoolean("NotifyPermissionAsked", false).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.d("notificatonis", "f " + prefs.getBoolean("notification", true));
                } else if (prefs.getBoolean("notification", true)) {
                    notificationText.setText(getString(R.string.notify_off));

                    // Only the stored flag and the label change here; the permission flag is not
                    // touched when switching off.
                    prefs.edit().putBoolean("notification", false).apply();
                    Log.d("notificatonis", "t " + prefs.getBoolean("notification", true));
                }

                Log.d("clickedcard", "notification");
            }
        });

        changeprefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Reuses the onboarding screen and marks the launch with a changePrefs extra.
                    Intent intent = new Intent(getActivity(), OnBoardingMainActivity.class);
                    intent.putExtra("changePrefs", "changePrefs");
                    getActivity().startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // This visibility is replaced just below by the multiplelanguages check.
            changeLanguage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("premiumidVals", "5 multiplelanguages: " + prefs.getBoolean("multiplelanguages", false));

        // The language card is shown only when multiplelanguages is true; an unset key reads false
        // and hides it.
        if (prefs.getBoolean("multiplelanguages", false)) {
            changeLanguage.setVisibility(View.VISIBLE);
        } else {
            changeLanguage.setVisibility(View.GONE);
        }

        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Opens LanguageActivity and then logs settingslanguageChoser with the current
                    // languageset value.
                    Intent intent = new Intent(getActivity(), LanguageActivity.class);
                    startActivity(intent);

                    try {
                        String language = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en");
                        Bundle bundle_lang = new Bundle();
                        bundle_lang.putString("language", language);
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        mFirebaseAnalytics.logEvent("settingslanguageChoser", bundle_lang);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Privacy and terms open the same PrivacyAndTerms activity and differ only in
                    // which extra key they set: privacy here, termsofuse for the terms card.
                    Intent aboutActivity = new Intent(getActivity(), PrivacyAndTerms.class);
                    aboutActivity.putExtra("privacy", "privacy");
                    startActivity(aboutActivity);
                    Log.d("clickedcard", "pirvacy policy");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent aboutActivity = new Intent(getActivity(), PrivacyAndTerms.class);
                    aboutActivity.putExtra("termsofuse", "termsofuse");
                    startActivity(aboutActivity);
                    Log.d("clickedcard", "terms of use");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        favs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Start the FavoriteActivity
                    Intent intent = new Intent(getContext(), FavoriteActivity.class);
                    // Starts the activity through the fragment's context instead of the fragment's
                    // own startActivity.
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        tellFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d("clickedcard", "tell friends");
                    // Shares plain text through the system chooser; the text is a Google Play
                    // store link built from this package name.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Enjoy this awesome app");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "Enjoy this awesome app"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d("clickedcard", "rate app");
                    // The toast appears before the store is opened, whether the market or web
                    // route is used.
                    Toast.makeText(getActivity(), "Please add review in Google Play.", Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    // These flags open the store in a separate task that is not kept in the back
                    // stack, so returning leaves the user on this screen.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {

                        // The market: scheme is tried first. If no installed app handles it,
                        // ActivityNotFoundException is caught and the same listing is opened as an
                        // https web URL.
                        startActivity(goToMarket);

                    } catch (ActivityNotFoundException e) {

                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        morapps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens a fixed developer page on Google Play; any failure to start it is only
                    // printed, and the click is logged either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("clickedcard", "more apps");
            }
        });

        try {
            // Each card gets its own ripple drawable loaded as a foreground. If any load in this
            // outer block fails, the remaining cards are skipped.
            privacy.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            terms.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            tellFriend.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            newCategory.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            morapps.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            rate.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            removeAds.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            favs.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            darkTheme.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            try {
                // The notification card has its own catch, so a missing drawable there is printed
                // without affecting the cards already set above.
                notify.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }
}
