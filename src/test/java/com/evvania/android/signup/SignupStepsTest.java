package com.evvania.android.signup;

import static com.evvania.android.signup.NewUserSignupTest.next;
import static com.evvania.android.signup.NewUserSignupTest.start;
import static com.evvania.android.signup.NewUserSignupTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.ServicesActivity;
import com.evvania.android.activity.SignInIcloudActivity;
import com.evvania.android.activity.SignupFacebookActivity;
import com.evvania.android.activity.SignupLinkedinActivity;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BVolley;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Connecting a service while signed in, in a sign-up step or from Social accounts, keeps the same user. */
@RunWith(RobolectricTestRunner.class)
public class SignupStepsTest {

	private StandInServer server;
	private PrefsHelper prefs;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startHost();
		// newbie signed in with iCloud and chose a login: the service types are stored, the Facebook scopes were never loaded
		api("users/validate", "login=newbie&email=newbie%40icloud.example.com");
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
		com.facebook.Session.setStandInAccessToken("fb-newbie");
		Activity step = start(new Intent(EvvaniaApplication.getInstance(), SignupFacebookActivity.class), SignupFacebookActivity.class);
		step.findViewById(R.id.add_facebook).performClick();
		AppTestSupport.settle();
		assertTrue(prefs.isSignupFacebookDoneClient());
		assertEquals("newbie-token", prefs.getAccessToken());
		assertEquals("newbie", prefs.getLogin());
		assertTrue(api("services", null).contains("\"provider\":\"facebook\""));
		assertEquals(SignupLinkedinActivity.class.getName(), next(step).getComponent().getClassName());
	}

	@Test
	public void connectIcloudFromSocialAccountsKeepsTheUser() {
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = services.findViewById(R.id.services_fragment);
		row(list, "iCloud").findViewById(R.id.row_service_connectButton).performClick();
		Activity icloud = start(next(services), SignInIcloudActivity.class);
		type(icloud, R.id.appleId, "newbie.apple@icloud.example.com");
		type(icloud, R.id.applePassword, "applepass");
		icloud.findViewById(R.id.loginButton).performClick();
		AppTestSupport.settle();

		assertTrue(icloud.isFinishing());
		assertEquals("newbie-token", prefs.getAccessToken());
		View row = row(list, "newbie.apple@icloud.example.com");
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_service_addedImage).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.row_service_connectButton).getVisibility());
	}

	/** Calls the stand-in's API as newbie: a POST of the form, or a GET without one. */
	private static String api(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/v0/" + path).openConnection();
		c.setRequestProperty("X-Evvania-Access-Token", "newbie-token");
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The list's row that shows the text, laid out as on a phone screen. */
	private static View row(ListView list, String text) {
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.findText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not listed");
	}
}
