/*
 * Ends the authorisation part of sign-up by sending a PUT to services/done_authing, then moves to
 * the next sign-up screen. If the screen is opened from the sign-up deep link after the client
 * already sent its LinkedIn step, it calls proceed at once and never shows its layout. Otherwise
 * it only shows the layout, and this class does not call proceed on that path. On success it sets
 * three prefs flags. After repeated failures it logs the user out.
 */
package com.evvania.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.utils.Analytics;
import com.google.gson.JsonObject;

public class SignupLinkedinActivity extends BaseActivity
{
	public static final String	PROCEED			= "PROCEED";
	/**
	 * Static reference to the current instance. The network callbacks use it as the context for
	 * the next intent, the toast and the logout.
	 */
	private static Activity		me;
	private int					tryCount		= 0;

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.ONBOARDING.LINKEDIN_PAGE_START.trackEvent(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.ONBOARDING.LINKEDIN_PAGE_FINISH.trackEvent(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		EvvaniaApplication.getPrefsHelper().setWelcomeCurrentStep(2);
		// String concatenation turns a null data URI into the text null, so the comparison below
		// needs no null check.
		String data = "" + getIntent().getData();
		if (data.equals("evvania://auth/signup") && EvvaniaApplication.getPrefsHelper().isSignupLinkedinSentClient()) {
			proceed();
		}
		else {
			setContentView(R.layout.activity_signup_linkedin);
		}
	}

	public void proceed() {
		// tryCount counts this screen's requests. Each error retries at once. Example: the calls
		// set it to 1, 2 and 3, and when the third call fails, 3 < 3 is false, so the user is
		// logged out after three requests.
		tryCount++;
		BVolley.i().getRequestQueue().add(new GsonRequest.SimpleGsonRequest(Request.Method.PUT, "services/done_authing", null, null, new BRequest.BListener<JsonObject>()
		{
			@Override
			public void onResponse(JsonObject response) {
				// All three flags are set before the next intent is chosen and this screen
				// finishes.
				EvvaniaApplication.getPrefsHelper().setSignupLinkedinDone(true);
				EvvaniaApplication.getPrefsHelper().setServicesDoneClient(true);
				EvvaniaApplication.getPrefsHelper().setServicesDone(true);
				Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), me);
				startActivity(intent);
				finish();
			}
			@Override
			public void onErrorResponse(VolleyError e) {
			    if (tryCount < 3) {
			        proceed();
			    }
			    else {
			        Toast.makeText(me, getString(R.string.server_network_error), Toast.LENGTH_SHORT).show();
			        EvvaniaApplication.clearUserAndLogout(me);
			    }
			}
		}));
	}

}
