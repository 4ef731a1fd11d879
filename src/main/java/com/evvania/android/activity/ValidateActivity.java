/*
 * Collects an email, prefilled from the launching intent, and a login name, then checks them with
 * the server before advancing the signup flow. On submit the keyboard is hidden and a progress
 * view fades in. If preferences already mark the user as valid, the login is saved and the next
 * signup screen starts at once. Otherwise a POST to users/validate runs first, and field errors
 * from the reply are shown on the inputs. A Twitter link offers signup through that provider, and
 * a successful Twitter result in onActivityResult moves the flow on.
 */
package com.evvania.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Provider;
import com.evvania.android.model.ServiceType;
import com.evvania.android.utils.Analytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A screen that validates the email and login name chosen at signup.
 */
public class ValidateActivity extends BaseActivity {
	
	// Values for email and login at the time of the login attempt.
	private String email;
	/**
	 * Both fields are overwritten from the inputs on every attempt, so the request listener saves
	 * the values that were just submitted.
	 */
	private String login;

	// UI references.
	private EditText emailView;
	private EditText loginView;
	private View loginFormView;
	private View loginStatusView;
	private TextView loginStatusMessageView;
	
	/**
	 * Key for the email to prefill; when the extra is absent the email field starts empty.
	 */
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";		
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.USAGE.VALIDATE_PAGE_SHOW.trackEvent(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		Analytics.USAGE.VALIDATE_PAGE_HIDE.trackEvent(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_validate);

	    email = getIntent().getStringExtra(EXTRA_EMAIL);		

		// Set up the login form.
		emailView = (EditText) findViewById(R.id.email);
		emailView.setText(email);

		loginView = (EditText) findViewById(R.id.login);

		loginFormView = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);
		loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		
		TextView twitterTextView = (TextView) findViewById(R.id.twitter_option);
		String twitterText = getString(R.string.twitter_alternative);
		Spanned twitterSpanned = Html.fromHtml(twitterText);
		twitterTextView.setText(twitterSpanned);
		twitterTextView.setClickable(true);
		twitterTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no service type matches, only a refresh of the service types is requested, so
				// a later tap can succeed.
				ServiceType twitterType = ServiceType.withProvider(Provider.TWITTER.provider);
				if (twitterType != null) {
					EvvaniaApplication.getPrefsHelper().setAccessToken(null);
					twitterType.connect(ValidateActivity.this, true);
				} else {
					BVolley.i().updateServiceTypes();
				}					
			}
		});

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
	}
	

	public void attemptLogin() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields' window tokens are passed so the keyboard is dismissed whichever field had
		// focus.
		imm.hideSoftInputFromWindow(loginView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);

		// Show a progress spinner, and kick off a background task to
		// perform the user login attempt.
		loginStatusMessageView.setText(R.string.login_progress_signing_in);
		// The progress view is hidden again only on the error path. On success the activity
		// finishes only if a next intent exists, otherwise the spinner stays.
		showProgress(true);

		login = loginView.getText().toString();
		email = emailView.getText().toString();
		
		// A user already marked valid skips the server check and goes straight to saving the login
		// and advancing.
		if (!EvvaniaApplication.getPrefsHelper().isValid()) {
			RequestQueue queue = BVolley.iRq();
			Map<String, String> params = BRequest.createParams("email", email, "login", login);
			BRequest.BListener<JsonObject> listener = new BRequest.BListener<JsonObject>() {
				@Override
				public void onResponse(JsonObject response) {
					EvvaniaApplication.getPrefsHelper().setLogin(login);
					// A null next intent means nothing is started and this screen stays open.
					Intent nextIntent = SignUpHelper.getNextSignupIntent(getApplicationContext(),
							ValidateActivity.this);

					if (nextIntent != null) {
						startActivity(nextIntent);
						finish();
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					// The cast assumes every delivered error is a GsonError. A null JSON body is
					// handled by checkErrors, which then clears both field errors.
					GsonRequest.GsonError err = (GsonRequest.GsonError) error;
					checkErrors(err.getJsonError());
					showProgress(false);
				}

				@Override
				public boolean shouldShowToastError(VolleyError error) {
					// A 400 reply carries field errors shown inline, so a toast appears only for
					// other statuses or when there was no response at all.
					return error.networkResponse == null || error.networkResponse.statusCode != 400;
				}
			};
			GsonRequest<JsonObject> signupRequest = new GsonRequest<JsonObject>(
					com.android.volley.Request.Method.POST, "users/validate",
					JsonObject.class, null, params, listener);
			queue.add(signupRequest);
		} else {
			EvvaniaApplication.getPrefsHelper().setLogin(login);
			Intent nextIntent = SignUpHelper.getNextSignupIntent(getApplicationContext(),
					ValidateActivity.this);

			if (nextIntent != null) {
				startActivity(nextIntent);
				finish();
			}
		}
	}
	
	/**
	 * Posts the same email/login parameters to users/valid without showing progress. Both success
	 * and error bodies only refresh the field errors and never advance the flow.
	 */
	void checkAPI() {
		login = loginView.getText().toString();
		email = emailView.getText().toString();	
		
		RequestQueue queue = BVolley.iRq();
		Map<String, String> params = BRequest.createParams("email", email, "login", login);
		BRequest.BListener<JsonObject> listener = new BRequest.BListener<JsonObject>() {
			
			@Override
			public void onResponse(JsonObject response) {
				checkErrors(response);				
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				GsonRequest.GsonError err = (GsonRequest.GsonError) error;
				checkErrors(err.getJsonError());
			}
			
			@Override
			public boolean shouldShowToastError(VolleyError error) {
				return error.networkResponse == null || error.networkResponse.statusCode != 400;
			}
			
		};
		GsonRequest<JsonObject> checkRequest = new GsonRequest<JsonObject>(com.android.volley.Request.Method.POST,
				"users/valid", JsonObject.class, null, params, listener);
		queue.add(checkRequest);
	}

	/**
	 * Expects a body shaped like {"errors":{"email":[...],"login":[...]}} and shows only the first
	 * message per field. For example, {"errors":{"login":["taken"]}} sets "taken" on the login
	 * field and clears the email error. A missing key clears that field's error.
	 */
	private void checkErrors(JsonObject errorResponse) {
		JsonObject errors = null;
		if (errorResponse != null) {
			errors = errorResponse.getAsJsonObject("errors");
		}		
		if (errors != null) {
			JsonArray emailErrors = errors.getAsJsonArray("email");
			if (emailErrors != null && emailErrors.size() > 0) {
				emailView.setError(emailErrors.get(0).getAsString());
			} else {
				emailView.setError(null);
			}
			
			JsonArray loginErrors = errors.getAsJsonArray("login");
			if (loginErrors != null && loginErrors.size() > 0) {
				loginView.setError(loginErrors.get(0).getAsString());
			} else {
				loginView.setError(null);
			}
		} else {
			emailView.setError(null);
			loginView.setError(null);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in the
		// progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The system's short animation duration is used for both fades so they run in step.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Both views are made visible before animating so the one fading out stays visible
			// during the fade. The end listener then sets it GONE, so with show true the status
			// view ends visible and the form ends GONE.
			loginStatusView.setVisibility(View.VISIBLE);
			loginStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loginStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			loginFormView.setVisibility(View.VISIBLE);
			loginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loginFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is mapped back to a provider. Only a Twitter result with RESULT_OK
		// advances the signup, and every other result is ignored.
		Provider provider = Provider.getProviderByResultCode(requestCode);
		if (provider != null) {
			if (provider == Provider.TWITTER && resultCode == RESULT_OK) {
				SignUpHelper.goToNextActivity(this);		
			}
		}
	}
	
	
}
