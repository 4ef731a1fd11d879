/*
 * Onboarding step that records 4 as the current welcome step when created and tracks improve-page
 * start and finish events around its visible life. proceed marks the improve-contacts invite as
 * done, then starts the signup activity the helper picks next.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.utils.Analytics;

public class AskAllContactsActivity extends BaseActivity {

	@Override
	protected void onStart()
	{
		super.onStart();

		Analytics.ONBOARDING.IMPROVE_PAGE_START.trackEvent(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Analytics.ONBOARDING.IMPROVE_PAGE_FINISH.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EvvaniaApplication.getPrefsHelper().setWelcomeCurrentStep(4);

		setContentView(R.layout.activity_ask_all_contacts);
	}

	public void proceed() {
		// Set before the next intent is requested, so any check of this flag during
		// getNextSignupIntent already sees the step as done.
		EvvaniaApplication.getPrefsHelper().setImproveContactsInviteDone(true);

		Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), this);

		startActivity(intent);
		// Finishing drops this step from the back stack, so back from the next screen does not
		// return here.
		finish();
	}

}
