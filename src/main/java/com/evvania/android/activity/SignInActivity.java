/*
 * Runs the sign-in screen with Google, Facebook and iCloud options; viewLayout supplies the layout
 * to the Google sign-in base class. Facebook's UiLifecycleHelper is forwarded each lifecycle
 * callback and the saved state. A Facebook tap first loads scopes, then either logs in or
 * refreshes the service types. When the session callback sees an open session, the access token is
 * sent to the server and the next signup screen is started.
 */
package com.evvania.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.FacebookHelper;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.model.Provider;
import com.evvania.android.model.ServiceType;
import com.evvania.android.utils.Analytics;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class SignInActivity extends BaseGoogleSigninActivity {

	/**
	 * Created in onCreate; every other lifecycle method here uses it, so it depends on onCreate
	 * having run first.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * One callback instance is shared by the lifecycle helper and by each session open request.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Starts this screen from another activity, with no extras.
	 */
	public static void callMe(Activity fromActivity) {
		Intent i = new Intent(fromActivity, SignInActivity.class);
		fromActivity.startActivity(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.ONBOARDING.SIGNIN_PAGE_START.trackEvent(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.ONBOARDING.SIGNIN_PAGE_FINISH.trackEvent(this);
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
		// The Facebook helper gets the result only when a session is active, but the base class
		// always gets it, so other sign-in results still reach it.
		Session session = Session.getActiveSession();
		if (session != null)
			uiHelper.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Both branches build the helper with the same callback; only a restore also passes the
		// saved state on to it.
		if (savedInstanceState == null) {
			uiHelper = new UiLifecycleHelper(this, statusCallback);
		} else {
			uiHelper = new UiLifecycleHelper(this, statusCallback);
			uiHelper.onCreate(savedInstanceState);
		}

		findViewById(R.id.signinGoogle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						googlePressed(v);
					}

				});
		final SignInActivity activity = this;
		findViewById(R.id.signinFacebook).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// This work is handed to getScopes. If Facebook's service type is unknown,
						// it requests the service types instead of logging in, so that tap starts
						// no login.
						Runnable run = new Runnable() {

							@Override
							public void run() {
								ServiceType facebook = ServiceType
										.withProvider(Provider.FACEBOOK
												.provider);
								if (facebook != null)
									FBLogin();
								else
									BVolley.i().updateServiceTypes();
							}
						};
						EvvaniaApplication.getInstance().getScopesHelper()
								.getScopes(activity, run);
					}

				});
		
		findViewById(R.id.signinIcloud).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SignInIcloudActivity.callMe(SignInActivity.this, true);
					}

				});
		

	}

	private void FBLogin() {
		Analytics.ONBOARDING.SIGNIN_PAGE_CLICK_FACEBOOK.trackEvent(this);
		// Each attempt builds a new session with the configured app id and makes it active,
		// replacing any earlier session.
		Session session = new Session.Builder(this).setApplicationId(
				EvvaniaApplication.getConfig().getFacebookAppId()).build();
		Session.setActiveSession(session);

		// An opened or closed session is reopened through openActiveSession with the login UI
		// allowed. A new session opens for read with the Facebook scopes, using single sign-on
		// with a fallback.
		if (session.isOpened() || session.isClosed())
			Session.openActiveSession(this, true, statusCallback);
		else {
			Session.OpenRequest request = new Session.OpenRequest(this)
					.setPermissions(
							EvvaniaApplication.getInstance()
									.getScopesHelper().getFacebookScopes())
					.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
					.setCallback(statusCallback);
			session.openForRead(request);
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception excep) {
			// Only the opened state leads to any action; other states and the exception are
			// ignored.
			if (session.isOpened()) {
				sendTokenApi(session.getAccessToken());
			}
		}
	}

	@Override
	protected int viewLayout() {
		return R.layout.activity_signin;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item behaves the same as the back button.
			onBackPressed();
			eventConsumed = true;
			break;
		default:
			eventConsumed = super.onOptionsItemSelected(item);
		}
		return eventConsumed;
	}

	public void sendTokenApi(String token) {
		// The next screen is chosen as soon as this call returns.
		FacebookHelper.sendTokenApi(this, token, getBaseContext());

		Intent it = SignUpHelper.getNextSignupIntent(this, this);
		// When there is no next intent, the user stays on this screen.
		if (it != null) {
			startActivity(it);
			finish();
		}
	}

}
