/*
 * Drives the sign-up screens one at a time under Robolectric. Each test builds an activity, clicks
 * or types into its views and lets queued work run with AppTestSupport.settle. It then reads the
 * Intent that screen started and builds the next activity from it. The static helpers start, next,
 * type and screenText are imported by the other sign-up test classes, so they must stay
 * package-visible and keep their behaviour. The server that setUp starts is stopped in tearDown,
 * so the next test can start its own.
 */
package com.evvania.android.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.AskAllContactsActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.LoginActivity;
import com.evvania.android.activity.ProfileActivity;
import com.evvania.android.activity.SharingPitchActivity;
import com.evvania.android.activity.SignInActivity;
import com.evvania.android.activity.SignInIcloudActivity;
import com.evvania.android.activity.SignupFacebookActivity;
import com.evvania.android.activity.SignupLinkedinActivity;
import com.evvania.android.activity.SignupProgressActivity;
import com.evvania.android.activity.ValidateActivity;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * A new user goes from the splash through iCloud sign-in, the login choice and every sign-up step
 * to Home, against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserSignupTest {

	/**
	 * Set in setUp and stopped in tearDown; nothing else in this class uses it.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startHost();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void newUserSignsUpWithIcloudAndReachesHome() {
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		// start first checks that the launcher intent names LoginActivity, so a change in routing
		// fails here and not on a later screen.
		Activity splash = start(AppTestSupport.launcherIntent(), LoginActivity.class);
		splash.findViewById(R.id.signIn).performClick();
		Activity signIn = start(next(splash), SignInActivity.class);
		signIn.findViewById(R.id.signinIcloud).performClick();
		Activity icloud = start(next(signIn), SignInIcloudActivity.class);

		// a wrong password stays on the iCloud screen
		type(icloud, R.id.appleId, "newbie@icloud.example.com");
		type(icloud, R.id.applePassword, "wrong");
		icloud.findViewById(R.id.loginButton).performClick();
		// settle lets the queued sign-in work run before the checks, so the toast, the token and
		// the spinner state below reflect the server's answer.
		AppTestSupport.settle();
		// No started activity and no stored token together show that the failed login did not
		// advance the flow. The spinner cover must be hidden again so the user can retry.
		assertNull(shadowOf(icloud).getNextStartedActivity());
		assertEquals("Could not sign in with this Apple ID and Password. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getAccessToken());
		assertEquals(View.GONE, icloud.findViewById(R.id.spinnerCover).getVisibility());

		// Only the password changes; the Apple ID typed earlier stays in its field.
		type(icloud, R.id.applePassword, "newbiepass");
		icloud.findViewById(R.id.loginButton).performClick();
		AppTestSupport.settle();
		assertEquals("newbie-token", prefs.getAccessToken());
		Activity validate = start(next(icloud), ValidateActivity.class);

		// a taken login shows its field error first
		type(validate, R.id.login, "alice");
		type(validate, R.id.email, "newbie@icloud.example.com");
		validate.findViewById(R.id.sign_in_button).performClick();
		AppTestSupport.settle();
		// getError returns a CharSequence, which String.valueOf turns into text. A missing error
		// becomes the text null and fails the check.
		assertEquals("has already been taken", String.valueOf(((EditText) validate.findViewById(R.id.login)).getError()));
		assertNull(shadowOf(validate).getNextStartedActivity());
		type(validate, R.id.login, "newbie");
		validate.findViewById(R.id.sign_in_button).performClick();
		AppTestSupport.settle();
		assertEquals("newbie", prefs.getLogin());

		// The login step leads to Facebook, and skipping Facebook leads to LinkedIn. Skipping
		// LinkedIn sets services done only once settle has run the queued work.
		Activity facebook = start(next(validate), SignupFacebookActivity.class);
		facebook.findViewById(R.id.service_skip_button).performClick();
		Activity linkedin = start(next(facebook), SignupLinkedinActivity.class);
		linkedin.findViewById(R.id.service_skip_button).performClick();
		AppTestSupport.settle();
		assertTrue(prefs.isServicesDone());

		Activity profile = start(next(linkedin), ProfileActivity.class);
		// screenText gathers every shown TextView, so this passes if the e-mail appears anywhere
		// on the profile screen.
		assertTrue(screenText(profile).contains("newbie@icloud.example.com"));
		assertFalse(prefs.isReadyWelcomed());
		// Done is a menu item, not a view, so it is clicked through the shadow's clickMenuItem.
		shadowOf(profile).clickMenuItem(R.id.action_done);
		AppTestSupport.settle();
		assertTrue(prefs.isReadyWelcomed());

		Activity ask = start(next(profile), AskAllContactsActivity.class);
		ask.findViewById(R.id.service_skip_button).performClick();
		assertTrue(prefs.isImproveContactsInviteDone());

		Activity progress = start(next(ask), SignupProgressActivity.class);
		Intent afterProgress = null;
		// The progress screen moves on only after polling. Each pass advances the main looper
		// clock by three seconds and settles, for at most six passes (eighteen seconds), and the
		// loop stops early once a next activity has started.
		for (int i = 0; i < 6 && afterProgress == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			AppTestSupport.settle();
			afterProgress = shadowOf(progress).getNextStartedActivity();
		}
		assertTrue(prefs.isReady());

		// If the loop ended with no started activity, afterProgress is null and start throws a
		// NullPointerException on it.
		Activity pitch = start(afterProgress, SharingPitchActivity.class);
		pitch.findViewById(R.id.welcome_button).performClick();
		assertTrue(prefs.isSharePitchDone());
		Activity home = start(next(pitch), HomeActivity.class);
		assertTrue(home != null);
	}

	/** Leaving the import screen while its status request runs stops the polling. */
	@Test
	public void leavingTheProgressScreenStopsPolling() {
		AppTestSupport.signIn("newbie", "newbie-token");
		AppTestSupport.settle();
		// The screen is created and then destroyed at once. The loop advances the clock by twelve
		// seconds in four passes of three, and isReady staying false shows that no poll answer was
		// acted on after destroy.
		Robolectric.buildActivity(SignupProgressActivity.class).create().destroy();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			AppTestSupport.settle();
		}
		assertFalse(EvvaniaApplication.getPrefsHelper().isReady());
	}

	/**
	 * Asserts that the intent targets the expected class, then builds the activity with that
	 * intent through Robolectric's full setup lifecycle so its extras reach it. Queued work is
	 * settled before returning. A null intent throws a NullPointerException on the first line.
	 */
	static Activity start(Intent intent, Class<? extends Activity> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
		AppTestSupport.settle();
		return activity;
	}

	/**
	 * Returns the next intent started from the activity, or else the next one started from the
	 * application context, where screens that use the application's context to start their
	 * successor leave it. Each call removes the intent it returns, so a second call gives the
	 * following intent or null.
	 */
	static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		}
		return intent;
	}

	/**
	 * The cast is unchecked, so the id must name an EditText on that screen; setText replaces any
	 * earlier text.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Walks the window's whole view tree from the decor view and returns the shown text, one view
	 * per line.
	 */
	static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/**
	 * Depth-first: adds the text of each TextView that isShown (it and all its ancestors visible),
	 * followed by a newline, and then recurses into every child of a ViewGroup. EditText and
	 * Button extend TextView, so their text is included too.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown()) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
