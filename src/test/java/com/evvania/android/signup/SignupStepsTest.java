package com.evvania.android.signup;

import static com.evvania.android.signup.NewUserSignupTest.next;
import static com.evvania.android.signup.NewUserSignupTest.start;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.SignupFacebookActivity;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BVolley;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up steps beyond their skip buttons. */
@RunWith(RobolectricTestRunner.class)
public class SignupStepsTest {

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
	public void addFacebookAfterIcloudSignInSendsTheFacebookToken() {
		// signed in with iCloud: the service types are stored, the Facebook scopes were never loaded
		BVolley.i().updateServiceTypes();
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		prefs.setLogin("newbie");
		AppTestSupport.settle();
		prefs.setAccessToken("newbie-token");
		AppTestSupport.settle();
		com.facebook.Session.setStandInAccessToken("fb-newbie");
		Activity step = start(new Intent(EvvaniaApplication.getInstance(), SignupFacebookActivity.class), SignupFacebookActivity.class);
		step.findViewById(R.id.add_facebook).performClick();
		AppTestSupport.settle();
		assertTrue(prefs.isSignupFacebookDoneClient());
		assertNotEquals("newbie-token", prefs.getAccessToken());
		assertNotNull(next(step));
	}
}
