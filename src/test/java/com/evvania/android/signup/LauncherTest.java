/*
 * Checks that the launcher intent opens the splash screen under the app's Application class, and
 * that learn more and close swap the splash's panel fragments and their buttons, after which sign
 * in starts the sign-in screen.
 */
package com.evvania.android.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.LoginActivity;
import com.evvania.android.activity.SignInActivity;
import com.evvania.android.fragment.LoginInfoFragment;
import com.evvania.android.fragment.LoginLogoFragment;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the splash through the app's Application; learn more and close swap its panels. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// The splash is built against a running server, which tearDown stops after each test.
		server = AppTestSupport.startHost();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void launcherShowsSplashAndLearnMoreSwapsInInfo() {
		// Robolectric creates the Application named in the manifest, and this check confirms it is
		// the app's own class.
		assertTrue(RuntimeEnvironment.getApplication() instanceof EvvaniaApplication);
		Activity splash = Robolectric.buildActivity(LoginActivity.class, AppTestSupport.launcherIntent()).setup().get();
		AppTestSupport.settle();
		assertTrue(panel(splash) instanceof LoginLogoFragment);

		splash.findViewById(R.id.learnMoreButton).performClick();
		// The checks right after each click have no settle in between, so the panel swap has to
		// happen synchronously.
		assertTrue(panel(splash) instanceof LoginInfoFragment);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.closeButton).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.learnMoreButton).getVisibility());

		splash.findViewById(R.id.closeButton).performClick();
		assertTrue(panel(splash) instanceof LoginLogoFragment);
		splash.findViewById(R.id.signIn).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static Object panel(Activity activity) {
		// Both panels are placed in the same container, so its current fragment shows which panel
		// is displayed.
		return activity.getFragmentManager().findFragmentById(R.id.search_fragment_frame);
	}
}
