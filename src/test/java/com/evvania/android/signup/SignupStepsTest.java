/*
 * Checks the sign-up step screens and the Social accounts list when a user who is already signed
 * in connects or skips a service, against the server started in setUp. setUp validates newbie's
 * login on the server through a REST call, fetches the service types and stores newbie's login and
 * token, so every test starts signed in as newbie with no Facebook scopes loaded. Each test then
 * drives a screen, settles queued work and checks that the stored token and login stayed newbie's
 * and which screen comes next.
 */
package com.evvania.android.signup;

import static com.evvania.android.signup.NewUserSignupTest.next;
import static com.evvania.android.signup.NewUserSignupTest.start;
import static com.evvania.android.signup.NewUserSignupTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.AskAllContactsActivity;
import com.evvania.android.activity.ServicesActivity;
import com.evvania.android.activity.SignInIcloudActivity;
import com.evvania.android.activity.SignupFacebookActivity;
import com.evvania.android.activity.SignupLinkedinActivity;
import com.evvania.android.fragment.AskAllContactsFragment;
import com.evvania.android.fragment.ImproveContactsFragment;
import com.evvania.android.fragment.SignupLinkedinFragment;
import com.evvania.android.fragment.UnmergeServicesFragment;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** Connecting a service while signed in, in a sign-up step or from Social accounts, keeps the same user. */
@RunWith(RobolectricTestRunner.class)
public class SignupStepsTest {

	private StandInServer server;
	/**
	 * Read once in setUp from EvvaniaApplication; the tests read and write flags through it.
	 */
	private PrefsHelper prefs;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startHost();
		// newbie signed in with iCloud and chose a login: the service types are stored, the Facebook scopes were never loaded
		AppTestSupport.api("POST", "users/validate", "newbie-token", "login=newbie&email=newbie%40icloud.example.com");
		BVolley.i().updateServiceTypes();
		prefs = EvvaniaApplication.getPrefsHelper();
		AppTestSupport.signIn("newbie", "newbie-token");
		AppTestSupport.settle();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void connectFacebookInSignupKeepsTheUser() throws Exception {
		// The Facebook session hands out this token when the step asks for one.
		com.facebook.Session.setStandInAccessToken("fb-newbie");
		Activity step = start(new Intent(EvvaniaApplication.getInstance(), SignupFacebookActivity.class), SignupFacebookActivity.class);
		step.findViewById(R.id.add_facebook).performClick();
		AppTestSupport.settle();
		assertTrue(prefs.isSignupFacebookDoneClient());
		assertEquals("newbie-token", prefs.getAccessToken());
		assertEquals("newbie", prefs.getLogin());
		// Checked on the server, not just locally: the services list for newbie's token must hold
		// a facebook entry.
		assertTrue(AppTestSupport.api("GET", "services", "newbie-token", null).contains("\"provider\":\"facebook\""));
		// Connecting Facebook leads to the LinkedIn step, as skipping it does in the full sign-up
		// flow.
		assertEquals(SignupLinkedinActivity.class.getName(), next(step).getComponent().getClassName());
	}

	@Test
	public void connectIcloudFromSocialAccountsKeepsTheUser() {
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		AppTestSupport.settle();
		// The same list view is read again after the iCloud screen finishes, so the later checks
		// show the list updated in place.
		ListView list = services.findViewById(R.id.services_fragment);
		// rowWithText finds the row that shows iCloud; its connect button opens the iCloud sign-in
		// screen.
		AppTestSupport.rowWithText(list, "iCloud").findViewById(R.id.row_service_connectButton).performClick();
		Activity icloud = start(next(services), SignInIcloudActivity.class);
		type(icloud, R.id.appleId, "newbie.apple@icloud.example.com");
		type(icloud, R.id.applePassword, "applepass");
		icloud.findViewById(R.id.loginButton).performClick();
		AppTestSupport.settle();

		// The iCloud screen finishes instead of moving on, and the token stays newbie's, so the
		// Apple ID is added as a service of the same user.
		assertTrue(icloud.isFinishing());
		assertEquals("newbie-token", prefs.getAccessToken());
		View row = AppTestSupport.rowWithText(list, "newbie.apple@icloud.example.com");
		assertNotNull(row);
		// The new row shows its added mark and hides its connect button.
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_service_addedImage).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.row_service_connectButton).getVisibility());
	}

	/** A service type the app has no provider for connects on the web, and its not-connected row sorts with the unknown ones. */
	@Test
	public void unknownServiceTypeConnectsOnTheWeb() {
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		// outlook has no provider in the app, so connect falls back to an ACTION_VIEW intent for
		// the auth URL.
		ServiceType outlook = ServiceType.fromJson("{\"provider\":\"outlook\",\"authable\":true,\"auth_url\":\"http://127.0.0.1:8765/auth/outlook\"}");
		outlook.connect(services);
		assertEquals(Intent.ACTION_VIEW, next(services).getAction());
		// The order is what the list sorts by, and 100 is the value this not-connected unknown
		// type gets.
		assertEquals(100, Service.createNotConnected(outlook).getOrder());
	}

	/** Services-done that fails while the server is away is tried a few times, not without end. */
	@Test
	public void failingServicesDoneStopsBeingResent() throws Exception {
		// The server is stopped before sending, so every attempt fails. After it is started again,
		// services done must still be unset, which shows that the retries ended and that no later
		// attempt reached the restarted server.
		server.stop();
		prefs.setContactsSynced(true);
		prefs.setServicesDoneClient(true);
		BVolley.i().sendServicesDone();
		AppTestSupport.settle();
		// StandInServer.start brings the server back, and its result replaces the field so that
		// tearDown stops the new one.
		server = StandInServer.start();
		AppTestSupport.settle();
		assertFalse(prefs.isServicesDone());
	}

	/** The step screens' fragments show in a container they are added to, as a fragment transaction adds them. */
	@Test
	public void stepFragmentsShowInTheirContainer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (Fragment f : new Fragment[] {new AskAllContactsFragment(), new SignupLinkedinFragment(), new ImproveContactsFragment(), new UnmergeServicesFragment()}) {
			// commitNow runs the transaction at once, so the view exists for the check. replace
			// removes the fragment before it, so each fragment is checked alone in
			// android.R.id.content.
			host.getFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
			// assertSame compares identity: the fragment's root view must be a direct child of the
			// content container.
			assertSame(host.findViewById(android.R.id.content), f.getView().getParent());
		}
	}

	/** Improve-all answered after the user left the step (the screen was destroyed) is let go. */
	@Test
	public void improveAllAnsweredAfterLeavingIsLetGo() {
		ActivityController<AskAllContactsActivity> step = Robolectric.buildActivity(AskAllContactsActivity.class).setup();
		step.get().findViewById(R.id.add_all).performClick();
		// The screen goes through pause, stop and destroy before settle lets the improve-all
		// answer arrive. The answer therefore reaches a destroyed screen, which must start
		// nothing.
		step.pause().stop().destroy();
		AppTestSupport.settle();
		assertNull(shadowOf(step.get()).getNextStartedActivity());
	}
}
