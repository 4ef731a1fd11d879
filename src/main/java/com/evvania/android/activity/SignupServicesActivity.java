/*
 * Hosts the services fragment during sign-up and moves on when the user taps done in the options
 * menu. Done marks the services step finished on the client, tells the server through BVolley, and
 * replaces this screen with the next sign-up screen. The static helpers build and read auth
 * redirect URIs on the app's own scheme and auth host.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.fragment.ServicesFragment;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class SignupServicesActivity extends BaseActivity
{
	public static final String		INTENT_REDIRECT_URL	= "evvania://auth";
	private static final String		INTENT_HOST			= "auth";
	private static final String		INTENT_SCHEME		= "evvania";
	private ServicesFragment		servicesFragment;

	/**
	 * For example, service mail gives a URI with scheme evvania, authority auth and path /mail.
	 */
	public static Uri redirectUrlForService(String service) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(INTENT_SCHEME).authority(INTENT_HOST).appendPath(service);
		return builder.build();
	}

	/**
	 * Returns the whole path with its leading slash, so the URI built for mail gives /mail, not
	 * mail.
	 */
	private static String getServiceFromUri(Uri uri) {
		return uri.getPath();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.ONBOARDING.SIGNUP_SERVICE_PAGE_START.trackEvent(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.ONBOARDING.SIGNUP_SERVICE_PAGE_FINISH.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_services);
		ActionBarUtils.setSignupActionBar(getActionBar(), getResources().getString(R.string.add_accounts));

		servicesFragment = (ServicesFragment) getFragmentManager().findFragmentById(R.id.signup_services_fragment);
	}

	private boolean isAuthIntent(Intent intent) {
		// Only the host is compared, so any scheme with host auth counts as an auth intent.
		return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && INTENT_HOST.equals(intent.getData().getHost());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done_next, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than done returns false and is not passed on to the superclass.
		boolean success = false;

		if (R.id.done == item.getItemId()) {
			proceed();
			success = true;
		}
		return success;
	}

	private void proceed() {
		EvvaniaApplication.getPrefsHelper().setServicesDoneClient(true);
		BVolley.i().sendServicesDone();
		Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), this);
		startActivity(intent);
		finish();
	}

}
