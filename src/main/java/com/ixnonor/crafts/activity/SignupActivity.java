/*
 * Shows a signup form, checks its email and user-name fields, and posts them to a remote endpoint
 * with Ion. A click on the signup button runs submitSignup, which calls validateInputs first. A
 * failed check goes through onLoginFailed, which shows a toast and re-enables the button. After a
 * passing check the button stays disabled while the request runs. The async callback re-enables it
 * and then either reports failure or closes the activity.
 */
package com.ixnonor.crafts.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import coffee.recipes.brew.hot.iced.R;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignupActivity extends AppCompatActivity {
	EditText nameField;
	Button signupButton;
	EditText secondNameField, mobileField, emailField, passwordField, reEnterPasswordField, addressField, userNameField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locks the screen to portrait before the layout is built.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		userNameField = findViewById(R.id.user_name);
		nameField = findViewById(R.id.input_name);
		secondNameField = findViewById(R.id.input_second_name);
		addressField = findViewById(R.id.input_address);
		emailField = findViewById(R.id.input_email);
		mobileField = findViewById(R.id.input_mobile);
		passwordField = findViewById(R.id.input_password);
		reEnterPasswordField = findViewById(R.id.input_reEnterPassword);
		signupButton = findViewById(R.id.btn_signup);
		TextView loginLink = findViewById(R.id.link_login);

		signupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitSignup();
			}
		});
	}

	/**
	 * Also re-enables the signup button, so a failed validation or request leaves the form usable.
	 */
	public void onLoginFailed() {
		Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();
		signupButton.setEnabled(true);
	}

	public void submitSignup() {
		if (!validateInputs()) {
			onLoginFailed();
			return;
		}
		// Disabling here keeps a second tap from sending a duplicate request while the first one
		// runs; the callback or onLoginFailed turns it back on.
		signupButton.setEnabled(false);
		// This value comes from userNameField and is sent as "categoryRequest"; the name fields
		// are not sent.
		String categoryRequest = userNameField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		Map<String, List<String>> params = new HashMap<>();
		params.put("action", Arrays.asList("signup"));
		params.put("email", Arrays.asList(email));
		params.put("categoryRequest", Arrays.asList(categoryRequest));
		CheckBox chkb = findViewById(R.id.checkbox_verify);
		// Sends "1" when the checkbox is ticked and "0" otherwise.
		params.put("newsletter", chkb.isChecked() ? Arrays.asList("1") : Arrays.asList("0"));

		params.put("appname", Arrays.asList(getPackageName()));
		// The map is sent as form fields, each key with a one-element list. The JSON reply is
		// never read: any completion without an exception counts as success.
		Ion.with(getApplicationContext())
				.load("POST", "https://api.example/otherapps/videoFeeds/makeup_json.php")
				.setHeader("bolton", getString(R.string.colour)).setBodyParameters(params)
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			// Runs on success and on error alike; either way the button is re-enabled. Only an
			// answer closes the screen: a failed request keeps the form and its entries.
			@Override
			public void onCompleted(final Exception e, final JsonObject result) {
				try {
					signupButton.setEnabled(true);
				} catch (Exception exx) {
					exx.printStackTrace();
				}
				if (e != null) {
					onLoginFailed();
					return;
				}
				try {
					finish();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
		});
	}

	public boolean validateInputs() {
		boolean valid = true;
		String userName = userNameField.getText().toString().trim();
		String email = emailField.getText().toString();

		if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailField.setError("enter a valid email address");
			valid = false;
		} else {
			emailField.setError(null);
		}
		if (userName.isEmpty()) {
			userNameField.setError("Cannot be empty");
			valid = false;
		} else {
			userNameField.setError(null);
		}
		return valid;
	}

}
