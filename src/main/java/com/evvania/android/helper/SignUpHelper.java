/*
 * Picks the next screen of the signup flow from flags and values read from the preferences helper,
 * and can start it. The checks run in a fixed order, so the first unmet step wins. A ready account
 * goes to the sharing pitch or home. Otherwise a missing access token goes to a login screen, then
 * come login validation, the two per-step signup screens, profile, the contacts invite and finally
 * a progress screen. When the asking activity is given, a result that would reopen that same
 * activity becomes null. goToNextActivity starts the chosen screen and broadcasts a request to
 * clear other activities.
 */
package com.evvania.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.activity.AskAllContactsActivity;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.LoginActivity;
import com.evvania.android.activity.ProfileActivity;
import com.evvania.android.activity.SharingPitchActivity;
import com.evvania.android.activity.SignInActivity;
import com.evvania.android.activity.SignupFacebookActivity;
import com.evvania.android.activity.SignupLinkedinActivity;
import com.evvania.android.activity.SignupProgressActivity;
import com.evvania.android.activity.ValidateActivity;

public class SignUpHelper {
	/**
	 * Return intent of the next activity for signup
	 * 
	 * 
	 * @param context
	 *            activity
	 * @return intent or null if nothing to do
	 */
	public static Intent getNextSignupIntent(Context context) {
		// With no origin the same-activity check is skipped, so the result can be the caller's own
		// screen.
		return getNextSignupIntent(context, null);
	}
	
	/**
	 * Return intent of the next activity for signup
	 * 
	 * @param context activity
	 * @param origin activity asking for the next step, or null
	 * @return intent or null if nothing to do
	 */
	public static Intent getNextSignupIntent(Context context,  Activity origin) {
		Intent intent = null;

		if (EvvaniaApplication.getPrefsHelper().isReady()) {
			if (!EvvaniaApplication.getPrefsHelper().isSharePitchDone()) {
				intent = new Intent(context, SharingPitchActivity.class);
			} else {
				intent = new Intent(context, HomeActivity.class);
			}
		} else if (EvvaniaApplication.getPrefsHelper().getAccessToken() == null) {
			// A sign-in screen that asks is sent back to SignInActivity. Any other origin,
			// including null, goes to LoginActivity.
			if (origin instanceof SignInActivity) {
				intent = new Intent(context, SignInActivity.class);
			} else {
				intent = new Intent(context, LoginActivity.class);	
			}
		} else if (EvvaniaApplication.getPrefsHelper().getLogin() == null) {
			intent = new Intent(context, ValidateActivity.class);
		} else if (!EvvaniaApplication.getPrefsHelper().isSignupFacebookDoneClient()) {
			intent = new Intent(context, SignupFacebookActivity.class);
		} else if (!EvvaniaApplication.getPrefsHelper().isSignupLinkedinDoneClient()) {
			intent = new Intent(context, SignupLinkedinActivity.class);
			intent.putExtra(SignupLinkedinActivity.PROCEED, true);
		} else if (!EvvaniaApplication.getPrefsHelper().isReadyWelcomed()) {
			intent = new Intent(context, ProfileActivity.class);
		} else if (!EvvaniaApplication.getPrefsHelper().isImproveContactsInviteDone()) {
			intent = new Intent(context, AskAllContactsActivity.class);
		} else if (!EvvaniaApplication.getPrefsHelper().isReady()) {
			intent = new Intent(context, SignupProgressActivity.class);
		}
		
		if (origin != null) {
			// Resolving through the package manager gives the target's class name, which is
			// compared with the origin's runtime class. For example, SignInActivity asking with no
			// token resolves to itself, so the result is null.
			String newActivity = intent.resolveActivity(context.getPackageManager()).getClassName();
			String oldActivity = origin.getClass().getName();
			
			if (newActivity.equals(oldActivity)) {
				intent = null;
			}
		}

		return intent;
	}

	public static boolean goToNextActivity(Activity activity) {
		boolean startedActivity = false;

		Intent nextIntent = getNextSignupIntent(activity, activity);
		if (nextIntent != null) {
			// The clear broadcast is sent only after a new screen was started. With nothing to
			// move to, the method returns false and sends nothing.
			activity.startActivity(nextIntent);
			activity.sendBroadcast(new Intent(BaseActivity.ACTION_CLEAR_ACTIVITIES));
			startedActivity = true;
		}

		return startedActivity;
	}
}
