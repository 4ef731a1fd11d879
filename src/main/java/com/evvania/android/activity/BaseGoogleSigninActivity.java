/*
 * Shared sign-in logic for subclasses that supply a layout with a spinnerCover view. A
 * loginIsRunning flag drives that cover: a non-cancelled activity result sets it, a ResetLoginFlow
 * event or the scopes-received broadcast clears it, it is saved across recreation, and while set
 * it blocks back. The Google and Facebook buttons make sure scopes are loaded, then look up the
 * provider's ServiceType, only refreshing service types when it is still unknown. Activity results
 * go to Facebook first, then to provider or Google request-code handling, and finally to the next
 * signup step.
 */
package com.evvania.android.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import co.touchlab.android.threading.eventbus.EventBusExt;

import com.android.volley.Request;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.config.Abilities;
import com.evvania.android.helper.FacebookHelper;
import com.evvania.android.helper.GoogleHelper;
import com.evvania.android.helper.ScopesHelper;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.MeResponse;
import com.evvania.android.model.Provider;
import com.evvania.android.model.ServiceType;
import com.evvania.android.utils.Analytics;
import com.crashlytics.android.Crashlytics;

public abstract class BaseGoogleSigninActivity extends BaseActivity
{
	private static final String LOG_TAG = BaseGoogleSigninActivity.class.getCanonicalName();
	public static final String LOGIN_IS_RUNNING = "LOGIN_IS_RUNNING";
	private GoogleHelper googleHelper;
	private boolean loginIsRunning = false;
	/**
	 * Registered only when scopes were not loaded at creation; it unregisters itself on its first
	 * delivery, so it fires at most once per registration.
	 */
	private final BroadcastReceiver scopesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			loginIsRunning = false;

			refreshSpinner();

			unregisterReceiver(this);
		}
	};
	/**
	 * Holds only the Facebook scopes request; onStop cancels and clears it.
	 */
	private Request currentRequest;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Crashlytics.start(this);

		setContentView(viewLayout());

		// Requested up front; the button handlers call this again whenever the provider's
		// ServiceType is still missing.
		BVolley.i().updateServiceTypes();

		if (EvvaniaApplication.getInstance().getScopesHelper() == null)
		{
			registerReceiver(scopesReceiver, new IntentFilter(
					ScopesHelper.ACTION_SCOPES_RECEIVED));
		}

		// Lets onEventMainThread receive ResetLoginFlow; onDestroy unregisters it.
		EventBusExt.getDefault().register(this);
		googleHelper = new GoogleHelper(this);

		// see if login is currently running
		if (savedInstanceState != null)
		{
			// Restores the flag so recreation during a login keeps the cover shown and back
			// blocked.
			loginIsRunning = savedInstanceState.getBoolean(LOGIN_IS_RUNNING);
		}

		refreshSpinner();
	}

	protected abstract int viewLayout();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		EventBusExt.getDefault().unregister(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(LOGIN_IS_RUNNING, loginIsRunning);
	}

	public void onEventMainThread(GoogleHelper.ResetLoginFlow reset)
	{
		loginIsRunning = false;

		refreshSpinner();
	}

	private void refreshSpinner()
	{
		findViewById(R.id.spinnerCover).setVisibility(loginIsRunning ? View.VISIBLE : View.GONE);
	}

	public void googlePressed(View v)
	{
		Analytics.ONBOARDING.SIGNIN_PAGE_CLICK_GOOGLE.trackEvent(this);

		// With scopes already loaded the login starts at once; otherwise googleLoadScopesAndLogin
		// loads them and runs the same steps as a callback.
		if (EvvaniaApplication.getInstance().getScopesHelper().hasGoogleScopes())
		{
			final ServiceType googleConnectType = ServiceType.withProvider(Provider.GOOGLE.provider);

			if (googleConnectType != null)
			{
				// With Play services the Google Plus flow runs with the loaded scopes; without
				// them the ServiceType's connect flow is used instead.
				if (Abilities.getInstance(this).isGooglePlayServicesAvailable())
				{
					googleHelper.setScopes(ScopesHelper.getInstance().getGoogleScopes());
					googleHelper.logInWithGooglePlus(BaseGoogleSigninActivity.this);
				}
				else
				{
					googleConnectType.connect(this, true);
				}
			}
			else
			{
				BVolley.i().updateServiceTypes();
			}
		}
		else
		{
			googleLoadScopesAndLogin();
		}
	}

	private void googleLoadScopesAndLogin()
	{
		Runnable goToNextStep = new Runnable()
		{
			@Override
			public void run()
			{
				final ServiceType googleConnectType = ServiceType.withProvider(Provider.GOOGLE.provider);

				if (googleConnectType != null)
				{
					if (Abilities.getInstance().isGooglePlayServicesAvailable())
					{
						googleHelper.setScopes(ScopesHelper.getInstance().getGoogleScopes());
						googleHelper.logInWithGooglePlus(BaseGoogleSigninActivity.this);
					}
					else
					{
						googleConnectType.connect(BaseGoogleSigninActivity.this, true);
					}
				}
				else
				{
					BVolley.i().updateServiceTypes();
				}
			}
		};

		// The runnable runs once getScopes completes; the returned request is not stored, so
		// onStop does not cancel this one.
		EvvaniaApplication.getInstance().getScopesHelper()
				.getScopes(this, goToNextStep);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (currentRequest != null)
		{
			currentRequest.cancel();
			currentRequest = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Any non-cancelled result, whatever its request code, shows the cover and blocks back
		// until a reset event or the next screen.
		if (resultCode != Activity.RESULT_CANCELED)
		{
			loginIsRunning = true;

			refreshSpinner();
		}

		// Let Facebook handle the result first
		if (!FacebookHelper.onActivityResult(this, requestCode, resultCode, intent))
		{
			boolean needsGoToNextActivity = true;
			// Request codes that map to a Provider take this branch; others are matched against
			// GoogleHelper's own request codes.
			Provider provider = Provider.getProviderByResultCode(requestCode);

			if (provider != null)
			{
				switch (provider)
				{
				case FACEBOOK:
					// Facebook without a stored login does not advance; the suggested email and
					// login kept in preferences go to attemptLoginWithFbInfo instead.
					if (EvvaniaApplication.getPrefsHelper().getLogin() == null)
					{
						needsGoToNextActivity = false;

						MeResponse.SuggestedLoginAndEmail suggested = new MeResponse.SuggestedLoginAndEmail();
						suggested.setEmail(EvvaniaApplication.getPrefsHelper().getSuggestedEmail());
						suggested.setLogin(EvvaniaApplication.getPrefsHelper().getSuggestedLogin());
						FacebookHelper.attemptLoginWithFbInfo(suggested, this, this);
					}
					break;
				}

				// Every other provider, and Facebook with a stored login, moves on to the next
				// signup step.
				if (needsGoToNextActivity)
				{
					goToNextActivity();
				}
			}
			else
			{
				// A picked account is handed over by name; a cancelled pick does nothing further
				// here.
				if (requestCode == GoogleHelper.REQUEST_CODE_PICK_ACCOUNT) {
					if (resultCode == Activity.RESULT_OK)
					{
						String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						googleHelper.handleAccountPicked(accountName, this);
					}
				}

				else if (requestCode == GoogleHelper.REQUEST_CODE_RECOVER_AUTH)
				{
					if (resultCode == Activity.RESULT_OK)
					{
						googleHelper.getCode(this);
					}
				}

				else if (requestCode == GoogleHelper.REQUEST_CODE_RESOLVE_ERR)
				{
					// The helper is told whether the user resolved the error.
					if (resultCode == Activity.RESULT_OK)
						googleHelper.handleResolveError(this, true);
					else
						googleHelper.handleResolveError(this, false);
				}

				// The flag is never cleared in this branch, so for these codes advancing depends
				// only on Play services being available.
				if (needsGoToNextActivity)
				{
					if (Abilities.getInstance(this).isGooglePlayServicesAvailable())
					{
						goToNextActivity();
					}
				}
			}
		}
	}

	/**
	 * Returns false without navigating when no next intent is given; otherwise clears activities
	 * through the application, starts the intent and returns true.
	 */
	public boolean goToNextActivity()
	{
		Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), this);

		if (intent != null)
		{
			EvvaniaApplication.clearActivities(this);

			startActivity(intent);

			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a login is running, keeping the user here until it finishes or a
		// reset arrives.
		if (!loginIsRunning) {
			super.onBackPressed();
		}
	}

	/**
	 * Always reloads scopes first and keeps the returned request so onStop can cancel it; the
	 * callback connects through the Facebook ServiceType, or refreshes service types when it is
	 * missing.
	 */
	protected void facebookLoadScopesAndLogin()
	{
		Analytics.ONBOARDING.SIGNIN_PAGE_CLICK_FACEBOOK.trackEvent(this);

		Runnable goToNextStep = new Runnable()
		{
			@Override
			public void run()
			{
				final ServiceType facebookConnectType = ServiceType.withProvider(Provider.FACEBOOK.provider);

				if (facebookConnectType != null)
				{
					facebookConnectType.connect(BaseGoogleSigninActivity.this);
				}
				else
				{
					BVolley.i().updateServiceTypes();
				}
			}
		};

		currentRequest = EvvaniaApplication.getInstance().getScopesHelper().getScopes(this, goToNextStep);
	}
}
