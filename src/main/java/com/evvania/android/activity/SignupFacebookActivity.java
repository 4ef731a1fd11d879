/*
 * Runs the onboarding step where the user can link a Facebook account or skip it. Tapping add
 * first loads scopes through the scopes helper. It then builds a new session with the configured
 * app id and opens it for reading with those scopes. The SDK reports back through
 * onActivityResult, which passes the result to both the lifecycle helper and the active session.
 * When the status callback sees an opened session, it marks the step done and hands the token to
 * FacebookHelper. Skipping marks the same step done and opens whatever screen SignUpHelper picks
 * next.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.FacebookHelper;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.utils.Analytics;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class SignupFacebookActivity extends BaseActivity
{
	private UiLifecycleHelper	uiHelper;
	/**
	 * The lifecycle helper, the explicit open request and openActiveSession all share this
	 * callback, so every session change reaches the same token handler.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_facebook);
		// Step 1 is stored before the bar reads it back, so the bar shows this screen's position
		// out of the stored maximum.
		EvvaniaApplication.getPrefsHelper().setWelcomeCurrentStep(1);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.onboarding_fb_flow_progressBar);
		progressBar.setMax(EvvaniaApplication.getPrefsHelper().getWelcomeMaxStep());
		progressBar.setProgress(EvvaniaApplication.getPrefsHelper().getWelcomeCurrentStep());

		uiHelper = new UiLifecycleHelper(this, statusCallback);
		// The helper's onCreate is forwarded only when restoring from saved state, so on a fresh
		// start nothing is restored here.
		if (savedInstanceState != null) {
			uiHelper.onCreate(savedInstanceState);
		}
		findViewById(R.id.service_skip_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceed();
			}
		});
		findViewById(R.id.add_facebook).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The Facebook scopes are loaded first, as on the sign-in screen.
				EvvaniaApplication.getInstance().getScopesHelper().getScopes(SignupFacebookActivity.this, new Runnable() {
					@Override
					public void run() {
						onClickLogin();
					}
				});
			}
		});
	}
	private void onClickLogin() {
		// A new session is built on every tap rather than reusing one. It is made active so that
		// onActivityResult can route the login result to it.
		Session session = new Session.Builder(this).setApplicationId(EvvaniaApplication.getConfig().getFacebookAppId()).build();
		Session.setActiveSession(session);
		// A just-built session is usually neither opened nor closed, so the explicit read request
		// runs with the loaded scopes and SSO with fallback. Otherwise openActiveSession opens one
		// and may show login UI.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(EvvaniaApplication.getInstance().getScopesHelper().getFacebookScopes()).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.ONBOARDING.FACEBOOK_PAGE_START.trackEvent(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.ONBOARDING.FACEBOOK_PAGE_FINISH.trackEvent(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// The active session is null if login was never started, but the helper above still
		// receives the result.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// This runs for every state change. Only an opened session sends its token, so failed
			// or closed states do nothing here.
			if (session.isOpened()) {
				sendTokenApi(session.getAccessToken());
			}
		}
	}

	/**
	 * Sets the same done flag as sendTokenApi, then replaces this screen with the next sign-up
	 * screen.
	 */
	public void proceed() {
		EvvaniaApplication.getPrefsHelper().setSignupFacebookDone(true);
		Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), this);
		startActivity(intent);
		finish();
	}


	/*
	 * User has logged in with FB and we have retrieved a token
	 */

	public void sendTokenApi(String fbAccessToken) {
		// The flag is set before the token request is sent, so it stays set whatever that request
		// returns.
		EvvaniaApplication.getPrefsHelper().setSignupFacebookDone(true);
		FacebookHelper.sendTokenApi(this, fbAccessToken, getBaseContext());
	}
}
