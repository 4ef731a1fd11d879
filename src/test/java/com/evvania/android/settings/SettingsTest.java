/*
 * Robolectric tests that drive the settings, social-account, sync, about, browser and rating
 * screens against a local StandInServer that each test starts and stops. setUp signs a user in
 * through PrefsHelper and loads service types so that every screen starts from a signed-in state
 * with one sync account. Tests build activities from intents, let pending network work finish with
 * AppTestSupport.settle, then check the next started intent, visible rows and the server's state.
 * Some checks go over HTTP with the user's token through AppTestSupport.api or status(). Others
 * read the server's stored user directly through serverUser, which also lets a test change what
 * the server will return next.
 */
package com.evvania.android.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.AboutActivity;
import com.evvania.android.activity.BrowserActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.LoginActivity;
import com.evvania.android.activity.RemoveServicesActivity;
import com.evvania.android.activity.ServicesActivity;
import com.evvania.android.activity.SettingsActivity;
import com.evvania.android.activity.SyncActivity;
import com.evvania.android.activity.SyncInfoActivity;
import com.evvania.android.activity.SyncPromoActivity;
import com.evvania.android.fragment.AboutFragment;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.sync.ContactSyncService;
import com.evvania.server.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Social accounts, settings, sync screens, about, browser and the rating dialog, as alice uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Base of the REST API on the local server; status() appends a path to it.
	 */
	private static final String API = "http://127.0.0.1:8765/v0/";
	/**
	 * Started in setUp and stopped in tearDown, so each test gets a fresh server.
	 */
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The host must be running before the prefs writes below, because storing the sign-in sets
		// off requests to it.
		server = AppTestSupport.startHost();
		app = RuntimeEnvironment.getApplication();
		// These flags skip first-run screens, so the activities built in the tests open their
		// normal content.
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		prefs.setReady(true);
		prefs.setKeyInvitePitchDone(true);
		// signed in as sign-in stores it: the token, then the login; the app then creates the sync account
		prefs.setAccessToken("alice-token");
		AppTestSupport.settle();
		prefs.setLogin("alice");
		// Loads the service types now and settles, so the services and sync lists can match
		// providers from the moment they are built.
		BVolley.i().updateServiceTypes();
		AppTestSupport.settle();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** The services screen lists alice's services from GET services; connect opens the web flow; the menu leads to settings. */
	@Test
	public void servicesListShowsServerServices() {
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		AppTestSupport.settle();
		// Rows can be found by the account's display name or by its email, because the row shows
		// both.
		ListView list = services.findViewById(R.id.services_fragment);
		assertNotNull(AppTestSupport.rowWithText(list, "Alice Archer"));
		assertNotNull(AppTestSupport.rowWithText(list, "alice@example.com"));

		// LinkedIn isn't linked: its connect button opens the browser flow that returns to evvania://auth/home
		AppTestSupport.rowWithText(list, "LinkedIn").findViewById(R.id.row_service_connectButton).performClick();
		// The connect click starts a VIEW intent rather than a named activity; its URL carries the
		// return origin and the access token as query parameters.
		Intent web = shadowOf(services).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("evvania://auth/home", web.getData().getQueryParameter("origin"));
		assertEquals("alice-token", web.getData().getQueryParameter("access_token"));

		// Lets work left over from the connect click finish, so the next started activity is the
		// settings screen and not a late intent.
		AppTestSupport.settle();
		services.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent settings = shadowOf(services).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The extra is true because the signed-in user has accounts that can be unlinked;
		// unlinkRemovesServiceOnServer sets it explicitly for the same reason.
		assertTrue(settings.getBooleanExtra("com.evvania.android.HAS_REMOVABLE_SERVICES", false));
	}

	/** A linked service of a provider the app doesn't know is listed by its name; the sync screen, which lists syncable ones, opens. */
	@Test
	public void unknownProviderServiceIsListed() throws Exception {
		// serverUser returns the server's live object, so a service appended here is included in
		// the next GET services response.
		serverUser("alice").getAsJsonArray("services").add(JsonParser.parseString("{\"id\":\"s-alice-px\",\"provider\":\"pinterest\","
				+ "\"type\":\"PinterestService\",\"human_name\":\"Pinterest\",\"display_name\":\"alice.pins\",\"connected\":true}"));
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		AppTestSupport.settle();
		assertNotNull(AppTestSupport.rowWithText(services.findViewById(R.id.services_fragment), "alice.pins"));

		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		AppTestSupport.settle();
		// The sync screen lists syncable services, so its row is checked by the Android entry and
		// not by the added service.
		assertNotNull(AppTestSupport.rowWithText(sync.findViewById(R.id.services_listView), "Android *"));
	}

	/** Twitter's web connect opens the in-app browser; the server's redirect back to the app opens Social accounts, Twitter connected. */
	@Test
	public void webConnectReturnsToTheApp() throws Exception {
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		AppTestSupport.settle();
		AppTestSupport.rowWithText(services.findViewById(R.id.services_fragment), "Twitter").findViewById(R.id.row_service_connectButton).performClick();
		Intent web = shadowOf(services).getNextStartedActivity();
		// resolveActivity shows which activity the VIEW intent reaches through the manifest's
		// intent filters: the app's own browser, not an outside one.
		assertEquals(BrowserActivity.class.getName(), web.resolveActivity(app.getPackageManager()).getClassName());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, web).setup().get();
		android.webkit.WebView page = browser.findViewById(R.id.browser_fragment);
		assertEquals(web.getDataString(), shadowOf(page).getLastLoadedUrl());

		// the page's Connect button sends its form to the callback, which redirects back to the app
		HttpURLConnection connect = (HttpURLConnection) new URL(web.getData().buildUpon().appendPath("callback").build().toString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read here and then
		// handed to the WebView client.
		connect.setInstanceFollowRedirects(false);
		assertEquals(302, connect.getResponseCode());
		// True means the client handled the redirect itself by starting an activity instead of
		// loading the page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connect.getHeaderField("Location")));

		Intent back = shadowOf(browser).getNextStartedActivity();
		assertEquals(ServicesActivity.class.getName(), back.resolveActivity(app.getPackageManager()).getClassName());
		// The browser finishes once it has handed control back, so it does not stay on the back
		// stack.
		assertTrue(browser.isFinishing());
		// A fresh services screen is built from the returned intent, and it loads the service list
		// again, now showing the added image on the connected row.
		ServicesActivity after = Robolectric.buildActivity(ServicesActivity.class, back).setup().get();
		AppTestSupport.settle();
		View twitter = AppTestSupport.rowWithText(after.findViewById(R.id.services_fragment), "Twitter");
		assertEquals(View.VISIBLE, twitter.findViewById(R.id.row_service_addedImage).getVisibility());
	}

	/** Settings → unlink accounts → unlink Facebook removes it on the server. */
	@Test
	public void unlinkRemovesServiceOnServer() throws Exception {
		// Refreshes the cached services before settings opens, so the unlink screen lists the
		// current accounts.
		BVolley.i().updateServices();
		AppTestSupport.settle();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class).putExtra("com.evvania.android.HAS_REMOVABLE_SERVICES", true)).setup().get();
		clickText(settings, settings.getString(R.string.unlink_accounts));
		Intent unlink = shadowOf(settings).getNextStartedActivity();
		assertEquals(RemoveServicesActivity.class.getName(), unlink.getComponent().getClassName());

		RemoveServicesActivity remove = Robolectric.buildActivity(RemoveServicesActivity.class, unlink).setup().get();
		AppTestSupport.settle();
		ListView list = remove.findViewById(R.id.services_fragment);
		AppTestSupport.rowWithText(list, "Alice Archer").findViewById(R.id.row_service_remove_button).performClick();
		// The remove button opens a confirmation dialog, and the unlink is sent only after its
		// positive button.
		confirm();
		AppTestSupport.settle();

		String services = AppTestSupport.api("GET", "services", "alice-token", null);
		// The response text is the failure message, so a failed check shows what the server still
		// lists; the other linked account has to stay.
		assertFalse(services, services.contains("s-alice-fb"));
		assertTrue(services.contains("s-alice-icloud"));
		// The row disappears from the list the test already holds, so the adapter updates in place
		// without the activity being rebuilt.
		assertNull(AppTestSupport.rowWithText(list, "Alice Archer"));
	}

	/** Logout returns to the splash with the prefs and the sync account cleared. */
	@Test
	public void logoutClearsUserAndSyncAccount() {
		// One sync account exists before logout; setUp's sign-in created it.
		assertEquals(1, syncAccounts().length);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickText(settings, settings.getString(R.string.settings_logout_account));
		AppTestSupport.settle();

		// The login screen is started from the application context, so the intent is read from the
		// application's shadow and not the activity's.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(EvvaniaApplication.getPrefsHelper().getAccessToken());
		assertNull(EvvaniaApplication.getPrefsHelper().getLogin());
		assertEquals(0, syncAccounts().length);
	}

	/** The phone's back key closes the settings screen. */
	@Test
	public void backKeyClosesSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Both the down and the up events are sent, because back is handled when the key is
		// released.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
	}

	/** Deleting the account (after the confirmation) removes alice on the server and logs out. */
	@Test
	public void deleteAccountRemovesUserOnServer() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickText(settings, settings.getString(R.string.settings_delete_account));
		confirm();
		AppTestSupport.settle();

		// 403 on GET me with the old token shows the server removed the user and no longer accepts
		// that token.
		assertEquals(403, status("me", "alice-token"));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(EvvaniaApplication.getPrefsHelper().getAccessToken());
	}

	/** Turning sync on reaches the server, switches the account's sync on and requests a sync for it; the sync info opens once. */
	@Test
	public void turningSyncOnRequestsSync() throws Exception {
		// Sync is off for the contacts authority at the start, so the later true comes from the
		// connect click.
		Account account = syncAccounts()[0];
		assertFalse(ContentResolver().getSyncAutomatically(account, ContactsContract.AUTHORITY));
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = sync.findViewById(R.id.services_listView);
		AppTestSupport.rowWithText(list, "Android *").findViewById(R.id.row_service_connectButton).performClick();
		AppTestSupport.settle();

		assertTrue(EvvaniaApplication.getPrefsHelper().isCarddavEnabled());
		// The server's carddav_enabled is not returned by its API, so it is read from the stored
		// user.
		assertTrue(serverUser("alice").get("carddav_enabled").getAsBoolean());
		assertTrue(ContentResolver().getSyncAutomatically(account, ContactsContract.AUTHORITY));
		assertEquals(SyncInfoActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		// SyncCallReceiver got CARDDAV_ENABLED and started the sync service, which requests a sync
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContactSyncService.class.getName(), started.getComponent().getClassName());
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
		// The request count is taken before the service runs, so the assertion shows that exactly
		// one request was added by this start.
		int requests = status.syncRequests;
		// Runs the started intent through the service's create and startCommand, with flags 0 and
		// start id 1.
		Robolectric.buildService(ContactSyncService.class, started).create().startCommand(0, 1);
		assertEquals(requests + 1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean("REQUESTAUTOSYNC"));
		assertTrue(status.syncExtras.getBoolean("com.evvania.android.prefs.isCarddavEnabled"));
	}

	/** Home's sync row shows the promo until it was seen, then the sync screen; the promo's more-info opens the in-app browser. */
	@Test
	public void syncPromoAndInfoOpen() {
		// With the first-run sync check turned off, Home opens without that prompt, and the footer
		// click is the first intent it starts.
		EvvaniaApplication.getPrefsHelper().setFirstRunSyncCheck(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		AppTestSupport.clickText(home.findViewById(R.id.home_fragment_footer), home.getString(R.string.sync_label));
		Intent promoIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(SyncPromoActivity.class.getName(), promoIntent.getComponent().getClassName());

		SyncPromoActivity promo = Robolectric.buildActivity(SyncPromoActivity.class, promoIntent).setup().get();
		AppTestSupport.settle();
		assertTrue(((TextView) promo.findViewById(R.id.contact_info)).getText().toString().contains("8"));
		clickText(promo, promo.getString(R.string.more_info));
		Intent more = shadowOf(promo).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), more.resolveActivity(app.getPackageManager()).getClassName());
		// Pressing done marks the promo as shown, and that is why the same footer click below
		// opens the sync screen instead.
		promo.onOptionsItemSelected(new RoboMenuItem(R.id.done));
		assertTrue(EvvaniaApplication.getPrefsHelper().isSyncPromoShown());

		AppTestSupport.clickText(home.findViewById(R.id.home_fragment_footer), home.getString(R.string.sync_label));
		assertEquals(SyncActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Built with no intent, to show that the info screen fills its text by itself.
		SyncInfoActivity info = Robolectric.buildActivity(SyncInfoActivity.class).setup().get();
		assertTrue(((TextView) info.findViewById(R.id.sync_two)).getText().length() > 0);
	}

	/** About's rows open their pages in the in-app browser with the row's title; the question row opens a mail chooser. */
	@Test
	public void aboutLinksOpenInBrowser() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		clickText(about, about.getString(R.string.SETTINGS_FAQ));
		Intent faq = shadowOf(about).getNextStartedActivity();
		assertEquals(about.getString(R.string.EVVANIA_FAQ_URL), faq.getDataString());
		assertEquals(BrowserActivity.class.getName(), faq.resolveActivity(app.getPackageManager()).getClassName());

		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, faq).setup().get();
		assertEquals(about.getString(R.string.EVVANIA_FAQ_URL),
				shadowOf((android.webkit.WebView) browser.findViewById(R.id.browser_fragment)).getLastLoadedUrl());
		// The browser's action bar title is the title of the about row that opened it, as titleOf
		// reads it.
		assertEquals(about.getString(R.string.SETTINGS_FAQ), titleOf(browser));

		clickText(about, about.getString(R.string.settings_question));
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// The chooser wraps the mail intent in EXTRA_INTENT, and the first recipient is read from
		// there.
		assertEquals("support@mail.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** The about form shows also when its fragment is added into a screen's container. */
	@Test
	public void aboutFormAddsIntoAContainer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// executePendingTransactions runs the add at once, so the about form's views are in the
		// decor view before the lookup.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new AboutFragment()).commit();
		host.getFragmentManager().executePendingTransactions();
		assertNotNull(AppTestSupport.findText(host.getWindow().getDecorView(), host.getString(R.string.SETTINGS_FAQ)));
	}

	/** On the fifth launch, with sync on, a day after the first, Home asks for a rating; "Rate" opens the market and stops asking. */
	@Test
	public void appRaterAsksAfterFiveLaunches() {
		EvvaniaApplication.getPrefsHelper().setFirstRunSyncCheck(false);
		// A launch_count of 4 makes Home's launch the fifth; the first launch is set two days back
		// (2 × 86,400,000 ms), more than the one-day wait.
		app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 4)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
		// Sync is turned on because the rater only asks when sync is on.
		EvvaniaApplication.getPrefsHelper().setKeyIsCarddavEnabled(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Dialog rate = null;
		// Other dialogs may be shown as well, so the one with a yes_button is picked; if none has
		// one, rate stays null and the click fails.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			rate = d.findViewById(R.id.yes_button) != null ? d : rate;
		}
		rate.findViewById(R.id.yes_button).performClick();
		assertEquals("market://details?id=com.evvania.android", shadowOf(home).getNextStartedActivity().getDataString());
		// Rate also records dontshowagain in the apprater prefs, so the dialog is not shown on
		// later launches.
		assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
	}

	/** An account that the server lets unlink once more gets its unlink button back when the list refreshes. */
	@Test
	public void unlinkButtonComesBackOnRefresh() throws Exception {
		// The first stored service is the one whose row shows the display name checked below; it
		// is changed in place on the server's live object.
		JsonObject facebook = serverUser("alice").getAsJsonArray("services").get(0).getAsJsonObject();
		facebook.addProperty("can_deauth", false);
		RemoveServicesActivity remove = Robolectric.buildActivity(RemoveServicesActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = remove.findViewById(R.id.services_fragment);
		assertEquals(View.GONE, AppTestSupport.rowWithText(list, "Alice Archer").findViewById(R.id.row_service_remove_button).getVisibility());

		facebook.addProperty("can_deauth", true);
		// Only a refresh of the services brings back the button, and the list already on screen
		// redraws it from the new data.
		BVolley.i().updateServices();
		AppTestSupport.settle();
		assertEquals(View.VISIBLE, AppTestSupport.rowWithText(list, "Alice Archer").findViewById(R.id.row_service_remove_button).getVisibility());
	}

	// --- helpers ---

	private static android.content.ContentResolver ContentResolver() {
		// Named like the type it returns; it gives the test application's resolver, whose sync
		// settings Robolectric keeps.
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Account[] syncAccounts() {
		// Looks up only the app's own sync account type, so other accounts on the device are not
		// counted.
		return AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type));
	}

	private static String titleOf(android.app.Activity a) {
		// Reads the title the activity has set on its action bar; this fails if the activity has
		// no action bar.
		return a.getActionBar().getTitle().toString();
	}

	private static void confirm() {
		// Takes the latest dialog shown, so it has to be called right after the action that opened
		// the confirmation; any other kind of dialog fails the cast.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void clickText(android.app.Activity a, String text) {
		// Searches the whole window, so it finds text in fragments and action views as well as the
		// content view.
		AppTestSupport.clickText(a.getWindow().getDecorView(), text);
	}

	private static int status(String path, String token) throws Exception {
		// getResponseCode sends the request and returns only the status, without reading the body.
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestProperty("X-Evvania-Access-Token", token);
		return c.getResponseCode();
	}

	/** The stand-in's stored user (for state its API doesn't show, like carddav_enabled). */
	private JsonObject serverUser(String login) throws Exception {
		// The server's data field is private and is read by reflection, so a test can see and
		// change what the API hides.
		Field f = StandInServer.class.getDeclaredField("data");
		f.setAccessible(true);
		for (com.google.gson.JsonElement u : ((JsonObject) f.get(server)).getAsJsonArray("users")) {
			if (login.equals(((JsonObject) u).get("login").getAsString())) {
				return (JsonObject) u;
			}
		}
		// Returns null when no stored user has that login, and a caller would then fail on its
		// first use.
		return null;
	}
}
