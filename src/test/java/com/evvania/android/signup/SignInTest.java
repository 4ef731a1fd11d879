/*
 * Covers the sign-in entry points and the web auth screen under Robolectric, reusing start, next
 * and screenText from NewUserSignupTest to build each screen from the intent the previous one
 * started. The Google and Facebook tests trigger sign-in, settle queued work, then check the token
 * stored in PrefsHelper and the screen that comes next. The web auth tests play the browser's part
 * by hand: they load the callback URL, fire the WebViewClient callbacks and call the page bridge's
 * processHTML by reflection. Each test gets a server from setUp, and tearDown stops it.
 */
package com.evvania.android.signup;

import static com.evvania.android.signup.NewUserSignupTest.next;
import static com.evvania.android.signup.NewUserSignupTest.screenText;
import static com.evvania.android.signup.NewUserSignupTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.LoginActivity;
import com.evvania.android.activity.ServiceAuthActivity;
import com.evvania.android.activity.SharingPitchActivity;
import com.evvania.android.activity.SignInActivity;
import com.evvania.android.activity.SignupFacebookActivity;
import com.evvania.android.activity.ValidateActivity;
import com.evvania.android.helper.GoogleHelper;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.model.Provider;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sign-in with Google, Facebook and the web auth screen, and a returning user's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
	public void googleSignInStoresTheUserAndOpensTheNextStep() {
		Activity splash = start(AppTestSupport.launcherIntent(), LoginActivity.class);
		splash.findViewById(R.id.signIn).performClick();
		Activity signIn = start(next(splash), SignInActivity.class);
		signIn.findViewById(R.id.signinGoogle).performClick();
		AppTestSupport.settle();
		// Google sign-in first opens an account picker for a result; its request code tells
		// SignInActivity which answer comes back.
		ShadowActivity.IntentForResult picker = shadowOf(signIn).getNextStartedActivityForResult();
		assertEquals(GoogleHelper.REQUEST_CODE_PICK_ACCOUNT, picker.requestCode);

		// Feeding the picker's result back with an account name does what the system would do once
		// the user picks. The sign-in then runs against the server.
		shadowOf(signIn).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@gmail.example.com"));
		AppTestSupport.settle();
		assertEquals("alice-token", EvvaniaApplication.getPrefsHelper().getAccessToken());
		// next also looks at activities started from the application, so this passes whichever
		// context started the pitch screen.
		assertEquals(SharingPitchActivity.class.getName(), next(signIn).getComponent().getClassName());
	}

	@Test
	public void facebookSignInSendsTheTokenAndOpensTheNextStep() {
		// Set before the screen is built so the Facebook session has this token when sign-in asks
		// for one.
		com.facebook.Session.setStandInAccessToken("fb-alice");
		Activity signIn = start(new Intent(EvvaniaApplication.getInstance(), SignInActivity.class), SignInActivity.class);
		signIn.findViewById(R.id.signinFacebook).performClick();
		AppTestSupport.settle();
		assertEquals("alice-token", EvvaniaApplication.getPrefsHelper().getAccessToken());
		assertEquals(SharingPitchActivity.class.getName(), next(signIn).getComponent().getClassName());
	}

	/** A scopes request its caller cancels takes its progress dialog away. */
	@Test
	public void cancelledScopesRequestClosesItsDialog() {
		Activity signIn = start(new Intent(EvvaniaApplication.getInstance(), SignInActivity.class), SignInActivity.class);
		// getScopes with a null second argument still returns something that can be cancelled.
		// Cancelling it at once and settling must leave no fragment tagged dialog.
		EvvaniaApplication.getInstance().getScopesHelper().getScopes(signIn, null).cancel();
		AppTestSupport.settle();
		assertNull(signIn.getFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void webAuthReadsTheUserFromTheCallbackPage() throws Exception {
		BVolley.i().updateServiceTypes();
		Activity validate = start(new Intent(EvvaniaApplication.getInstance(), ValidateActivity.class), ValidateActivity.class);
		validate.findViewById(R.id.twitter_option).performClick();
		ShadowActivity.IntentForResult auth = shadowOf(validate).getNextStartedActivityForResult();
		// Each provider has its own request code from Provider.getResultCode, which is how
		// ValidateActivity tells which service's auth has returned.
		assertEquals(Provider.getResultCode(Provider.TWITTER), auth.requestCode);
		Activity web = Robolectric.buildActivity(ServiceAuthActivity.class, auth.intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.service_auth_view);
		ShadowWebView shadow = shadowOf(view);
		// The message argument prints the actual URL if the check fails.
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().endsWith("/auth/twitter?mobile=1"));

		// what the browser does: the user submits the page, which lands on the callback
		String callback = shadow.getLastLoadedUrl().replace("?mobile=1", "/callback?email=tweeter@example.com");
		view.loadUrl(callback);
		// ShadowWebView runs no page callbacks itself, so onPageFinished is called by hand. The
		// client answers by loading a javascript: URL that hands the page's HTML to the HTMLOUT
		// bridge.
		shadow.getWebViewClient().onPageFinished(view, callback);
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
		// the script runs on the callback page, which stays the WebView's page (the shadow moves on)
		view.loadUrl(callback);
		Object bridge = shadow.getJavascriptInterface("HTMLOUT");
		// processHTML is looked up on the bridge's runtime class, and setAccessible lets the call
		// go through even if that class is not public.
		Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
		processHtml.setAccessible(true);
		// The body fetched from the callback URL is wrapped in a head element, as the page's HTML
		// would be. The user is read from it, which gives the suggested login tweeter.
		processHtml.invoke(bridge, "<head>" + get(callback) + "</head>");
		AppTestSupport.settle();

		// A finishing screen with RESULT_OK, a stored token and the suggested login together show
		// that the callback was accepted.
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertNotNull(EvvaniaApplication.getPrefsHelper().getAccessToken());
		assertEquals("tweeter", EvvaniaApplication.getPrefsHelper().getSuggestedLogin());
	}

	/** The web auth screen answers only its own host's login challenge, and closes on a callback page with no user. */
	@Test
	public void webAuthKeepsCredentialsHomeAndClosesOnAnErrorPage() throws Exception {
		// Here settle runs after the service types are fetched, so they are stored before the web
		// screen is built from an intent that names only the provider.
		BVolley.i().updateServiceTypes();
		AppTestSupport.settle();
		Activity web = Robolectric.buildActivity(ServiceAuthActivity.class, new Intent(EvvaniaApplication.getInstance(),
				ServiceAuthActivity.class).putExtra(ServiceAuthActivity.EXTRA_PROVIDER, "twitter")).setup().get();
		WebView view = (WebView) web.findViewById(R.id.service_auth_view);
		ShadowWebView shadow = shadowOf(view);
		// A one-element array lets the anonymous handler record the username, because a local it
		// captures must be effectively final.
		String[] sent = new String[1];
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				sent[0] = username;
			}
		};
		shadow.getWebViewClient().onReceivedHttpAuthRequest(view, handler, "auth.example.com", "Application");
		assertNull(sent[0]);
		shadow.getWebViewClient().onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "Application");
		assertNotNull(sent[0]);

		// This callback has no query, and the HTML given to the bridge holds only an Error title.
		// No user can be read from it, yet the screen must still finish.
		view.loadUrl(shadow.getLastLoadedUrl().replace("?mobile=1", "/callback"));
		Object bridge = shadow.getJavascriptInterface("HTMLOUT");
		Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
		processHtml.setAccessible(true);
		processHtml.invoke(bridge, "<head><title>Error</title></head>");
		AppTestSupport.settle();
		assertTrue(web.isFinishing());
	}

	@Test
	public void returningUsersGoOnWhereTheRoutingSays() {
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		// Only a login and a token are stored for newbie, with settle after each write, and with
		// these the splash routes to the Facebook step.
		prefs.setLogin("newbie");
		AppTestSupport.settle();
		prefs.setAccessToken("newbie-token");
		AppTestSupport.settle();
		Activity splash = Robolectric.buildActivity(LoginActivity.class, AppTestSupport.launcherIntent()).setup().get();
		assertEquals(SignupFacebookActivity.class.getName(), next(splash).getComponent().getClassName());

		// alice with ready and the invite pitch flag set is routed past sign-up to Home.
		prefs.setAccessToken("alice-token");
		prefs.setLogin("alice");
		prefs.setReady(true);
		prefs.setKeyInvitePitchDone(true);
		splash = Robolectric.buildActivity(LoginActivity.class, AppTestSupport.launcherIntent()).setup().get();
		Activity home = start(next(splash), HomeActivity.class);
		// The message argument is the whole screen text, shown if the check fails.
		assertTrue(screenText(home), screenText(home).contains("8"));
	}

	/**
	 * Plain HTTP GET that reads the whole body as UTF-8. A failing status makes getInputStream
	 * throw and so fails the test. transferTo needs Java 9 or later.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
