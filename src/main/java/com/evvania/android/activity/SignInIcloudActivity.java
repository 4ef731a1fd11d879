/*
 * Collects an Apple ID and password and posts them to "sessions" with the iCloud provider, showing
 * a cover spinner while the request is pending. The LOGIN extra set by callMe picks the mode. In
 * login mode the user reply is saved in prefs and the flow moves to the next signup screen after
 * clearing activities; otherwise the screen just finishes. In both modes a pending iCloud service
 * is added to the cached services and a services update is requested.
 */
package com.evvania.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.http.MeResponse;
import com.evvania.android.http.ServicesResponse;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.utils.Analytics;

import java.util.HashMap;
import java.util.Map;

public class SignInIcloudActivity extends BaseActivity {
	/**
	 * Intent extra key; when it is missing, the screen is not in login mode.
	 */
	public static final String LOGIN = "LOGIN";
	/**
	 * Read once in onCreate; it decides whether the user reply is saved and how the screen exits.
	 */
	private boolean login;

	public static void callMe(Activity fromActivity, boolean login) {
		Intent i = new Intent(fromActivity, SignInIcloudActivity.class);
		i.putExtra(LOGIN, login);
		fromActivity.startActivity(i);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.ONBOARDING.ICLOUD_SIGNIN_START.trackEvent(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.ONBOARDING.ICLOUD_SIGNIN_FINISH.trackEvent(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		login = getIntent().getBooleanExtra(LOGIN, false);
		setContentView(R.layout.activity_signin_icloud);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Both fields are set before the listeners that read them are attached.
		this.appleIdEditText = (EditText) findViewById(R.id.appleId);
		passwordEditText = (EditText) findViewById(R.id.applePassword);
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Fires on a hardware Enter key press (not its release) or the keyboard's Done action.
				// Returning false leaves the action to the default handling as well.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)
						|| actionId == 	EditorInfo.IME_ACTION_DONE) {
					callLogin();
				}

				return false;
			}
		});

		findViewById(R.id.loginButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						callLogin();
					}
				});
	}

	/**
	 * Checks that neither field is blank before signing in. Example: if both are blank the toast
	 * reads "Please enter your Apple ID and Password"; if only the password is blank it reads
	 * "Please enter your Password".
	 */
	private void callLogin() {
		// @TODO internationalize

		String errorMissing = null;

		if (appleIdEditText.getText().toString().trim().equals("")) {
			errorMissing = "Apple ID";
		}

		if (passwordEditText.getText().toString().trim().equals("")) {
			// When both fields are missing, the two names are joined with " and ".
			errorMissing = (errorMissing != null ? errorMissing + " and " : "")
					+ "Password";
		}

		if (errorMissing != null) {

			Toast.makeText(getApplicationContext(),
					"Please enter your " + errorMissing, Toast.LENGTH_SHORT)
					.show();
		} else {

			// Only the check uses trimmed text; the values are sent exactly as typed.
			iCloudLogin(appleIdEditText.getText().toString(), passwordEditText.getText()
					.toString());

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			eventConsumed = true;
			break;
		default:
			eventConsumed = super.onOptionsItemSelected(item);
		}
		return eventConsumed;
	}

	/**
	 * The result comes through the listener; the return value is always null.
	 */
	private String iCloudLogin(String appleId, String password) {
		showSpinner();
		Map<String, String> params = new HashMap<String, String>();

		Map<String, String> headers = new HashMap<String, String>();

		// The form keys follow the "profile[...]" nesting, and the provider field marks the
		// request as iCloud.
		params.put("profile[email]", appleId);
		params.put("profile[password]", password);
		params.put("provider", Provider.ICLOUD.provider);

		RequestQueue queue = BVolley.iRq();

		BRequest.BListener<MeResponse.User> userListener = new BRequest.BListener<MeResponse.User>() {
			@Override
			public void onResponse(MeResponse.User response) {
				hideSpinner();
				// Only login mode saves the user response to prefs.
				if(login){
				EvvaniaApplication.getPrefsHelper().handleUserResponse(
						response);
				}
				// The cached services response must already exist here. The pending iCloud entry
				// is added to it before updateServices is called.
				ServicesResponse serviceResponse = EvvaniaApplication
						.getPrefsHelper().getServicesResponse();
				serviceResponse.getServices().add(
						Service.createPendingAPIConnection(Provider.ICLOUD));

				BVolley.i().updateServices();
				goToNextThing();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// On error the spinner is hidden, the error is logged and the user is told.
				hideSpinner();
				Log.e("error", error);
				Toast.makeText(getApplicationContext(),
						"Could not sign in with this Apple ID and Password. Please try again.", Toast.LENGTH_SHORT)
						.show();
			}
		};

		GsonRequest<MeResponse.User> user = new GsonRequest<MeResponse.User>(
				Method.POST, "sessions", MeResponse.User.class, null, params,
				userListener);

		queue.add(user);

		return null;
	}

	/**
	 * Declared here but set in onCreate, before any listener can use them.
	 */
	private EditText passwordEditText, appleIdEditText;

	
	private void goToNextThing() {
		if(login){
		 Intent it = SignUpHelper
				.getNextSignupIntent(getApplicationContext(), this);
		if (it != null) {
			// Other activities are cleared before the next one starts. With no next intent nothing
			// happens, and the spinner is already hidden.
			EvvaniaApplication.clearActivities(this);
			startActivity(it);
		}
		}else{
			// Outside login mode, the screen closes and returns to the one that opened it.
			finish();
		}
	}
	

	private void showSpinner() {
		// The cover stays visible until hideSpinner runs on either a success or an error.
		findViewById(R.id.spinnerCover).setVisibility(View.VISIBLE);
	}

	private void hideSpinner() {
		findViewById(R.id.spinnerCover).setVisibility(View.GONE);
	}

}
