/*
 * Runs the launch screen: applies the saved theme and language, clears the stored current-course
 * entries, then opens MainActivity and closes itself. onCreate reads SharedPreferences named after
 * the package and sets the premium theme before super.onCreate. It also keeps any "link" extra in
 * pendingLink. splashThread waits one second, starts MainActivity with that link, then starts a
 * two-second timer that finishes the splash. The permission code shares permissionRequestCount and
 * splashThread, and its result handler starts that same thread.
 */
package com.ixnonor.crafts.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import coffee.recipes.brew.hot.iced.R;

import java.util.Locale;

public class SplashScreen extends Activity {
	Thread splashThread;
	/**
	 * Checked by hasPermissions and requested with code 224.
	 */
	String[] requiredPermissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Raised on each showPermissionDialog call. From 2 on, a result that leaves the permission
	 * missing shows the dialog again instead of continuing.
	 */
	int permissionRequestCount = 0;
	/**
	 * Empty means there is no link to forward to MainActivity.
	 */
	String pendingLink = "";

	/**
	 * On API 24 and up this takes the first entry of the locale list, and below that the single
	 * config.locale. It returns null if either access throws.
	 */
	private Locale getCurrentLocale(Configuration config) {
		try {
			Locale l;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				l = config.getLocales().get(0);
			} else {
				l = config.locale;
			}
			return l;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true below API 23, when context or permissions is null, or when a check throws.
	 * Otherwise it returns false at the first permission that is not granted.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Acts only when the current locale differs from the target and its language is English. For
	 * example, with the device on "de" and "fr" requested, nothing changes; with the device on
	 * "en" and "fr" requested, the default locale and the resources switch. Below API 17 the
	 * copied configuration keeps its old locale, so only Locale.setDefault takes effect.
	 */
	public void setAppLocale(Context context, Locale locale) {
		try {
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			Locale configLocale = getCurrentLocale(conf);
			if (configLocale != null && !configLocale.equals(locale)) {
				String localeShortName = new Locale("en").getLanguage();
				if (configLocale.getLanguage().equals(localeShortName)) {
					Locale.setDefault(locale);
					Configuration config = new Configuration(conf);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						config.setLocale(locale);
					}
					res.updateConfiguration(config, res.getDisplayMetrics());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Typeface getRobotoTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
	}

	/**
	 * Waits 800 ms, then shows a dialog that cannot be cancelled. Its OK button requests
	 * requiredPermissions with code 224, which onRequestPermissionsResult handles. The 1000 ms
	 * interval is longer than the whole countdown, and onTick does nothing.
	 */
	void showPermissionDialog() {
		try {
			permissionRequestCount++;
			new CountDownTimer(800, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					try {
						new AlertDialog.Builder(SplashScreen.this)
								.setCancelable(false)
								.setMessage(R.string.promt_permissions2)
								.setPositiveButton(R.string.ok_text,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													ActivityCompat.requestPermissions(SplashScreen.this,
															requiredPermissions, 224);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}).create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception exx) {
			exx.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// The theme must be set before super.onCreate and setContentView so that the inflated
			// views use it.
			boolean premium = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("premiumapp", false);
			if (premium) {
				setTheme(R.style.Base_Theme_JuneDesignPremium);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The course JSON key is "dietListJson_" plus currentCourseId, or just "dietListJson_"
			// when no id is stored. It is logged and removed before currentCourseId itself is
			// removed, because building the key needs that id.
			Log.d("dietListJson", "id: " + "dietListJson_" + getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.getString("currentCourseId", ""));

			Log.d("dietListJson", "dietListJson_ : " + getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.getString("dietListJson_" + getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
							.getString("currentCourseId", ""), ""));

			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.edit()
					.remove("dietListJson_" + getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
							.getString("currentCourseId", "")).apply();
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.edit()
					.remove("currentCourseIdPos").apply();
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.edit()
					.remove("currentCourseId").apply();
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.edit()
					.remove("currentCourseName").apply();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Defaults to "en", which leaves the locale alone. Any other language goes to
			// setAppLocale, which only applies it when the current language is English.
			String lang = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en");
			Locale locale = new Locale(lang);
			if (!(lang.equals("en"))) {
				setAppLocale(this, locale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		try {
			boolean premium = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("premiumapp", false);
			if (premium) {
				findViewById(R.id.main_layout).setBackgroundColor(Color.parseColor("#D6B47D"));
				TextView textView3 = findViewById(R.id.textView3);
				textView3.setText("PREMIUM");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The link is passed on to MainActivity from splashThread.
			if (getIntent().hasExtra("link")) {
				pendingLink = getIntent().getStringExtra("link");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			TextView textView3 = findViewById(R.id.textView3);
			TextView textView = findViewById(R.id.textView);
			ImageView imageView4 = findViewById(R.id.imageView4);
			ImageView imageView = findViewById(R.id.imageView);
			textView3.setTypeface(getRobotoTypeface(getApplicationContext()));
			textView.setTypeface(getRobotoTypeface(getApplicationContext()));
			textView3.setVisibility(View.VISIBLE);
			imageView4.setImageResource(R.drawable.ic_launcher1);
			imageView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Built on the main thread, so its onFinish runs there even though splashThread starts it.
		// The splash stays behind MainActivity for about two seconds before it finishes.
		final CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					try {
						// The finally block opens MainActivity even if this sleep is interrupted.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} finally {

					Intent i = new Intent(SplashScreen.this, MainActivity.class);

					try {
						// The extra is added only when a link was received.
						if (!pendingLink.isEmpty()) {
							i.putExtra("link", pendingLink);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(i);
					try {
						countDownTimer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};


		splashThread.start();
		try {
			SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// Set to true on every launch.
			sharedPreferences.edit().putBoolean("changeLogShown", true).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Code 224 matches the request made in showPermissionDialog. Both the granted and the
		// denied branches do the same thing. The dialog is shown again only while the permission
		// is still missing and permissionRequestCount is at least 2; otherwise splashThread
		// starts. An empty grantResults takes the denied branch.
		switch (requestCode) {
			case 224: {
				try {
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (!hasPermissions(SplashScreen.this,
								requiredPermissions)) {
							if (permissionRequestCount >= 2) {
								showPermissionDialog();
							} else {
								splashThread.start();
							}
						} else {
							splashThread.start();
						}
					} else {
						if (!hasPermissions(SplashScreen.this,
								requiredPermissions)) {
							if (permissionRequestCount >= 2) {
								showPermissionDialog();
							} else {
								splashThread.start();
							}
						} else {
							splashThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
}
