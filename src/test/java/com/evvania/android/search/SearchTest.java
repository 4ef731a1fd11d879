/*
 * Robolectric tests for the search screens: searches by name, by link and by typed text, results
 * grouped by field and how they update when a contact is deleted, the note action and its dialog,
 * and also a GsonRequest parse error, the location header, the explore groups and a contact deep
 * link. setUp and tearDown start and stop a server around each test, as in the home tests. The
 * helpers build search intents, read contact names from grids, decode the contact a started intent
 * opens, reach the field adapter through its fragment, format header groups, send the delete
 * broadcast, call the API with the test user's token and search a view tree for text.
 */
package com.evvania.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.Window;
import android.widget.EditText;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.DiscoverActivity;
import com.evvania.android.activity.ExploreGroupActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.adapter.AutocompleteAdapter;
import com.evvania.android.adapter.ContactFieldsAdapter;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.fragment.SearchFieldsFragment;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.evvania.android.provider.AutocompleteProvider;
import com.evvania.android.model.ContactGroup;
import com.evvania.android.view.BAutoCompleteTextView;
import com.evvania.server.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * One test replaces this with a server over its own data; tearDown stops whichever server is
	 * held at the end.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startHost();
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		AppTestSupport.signIn("alice", "alice-token");
		prefs.setReady(true);
		prefs.setKeyInvitePitchDone(true);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * SearchActivity reads the mode and the query from these two extras of an ACTION_SEARCH
	 * intent.
	 */
	private static Intent search(String mode, String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.putExtra(SearchActivity.EXTRA_SEARCH_MODE, mode);
		intent.putExtra(SearchActivity.EXTRA_QUERY, query);
		return intent;
	}

	/**
	 * Items that are not Contact are skipped rather than cast, and the names keep the adapter's
	 * order.
	 */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof Contact) {
				names.add(((Contact) item).getName());
			}
		}
		return names;
	}

	/**
	 * This consumes the next started intent, so a second call reads a later intent; it fails if
	 * that intent is not for ContactActivity.
	 */
	private static String openedContactName(Activity from) {
		Intent opened = shadowOf(from).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), opened.getComponent().getClassName());
		return Contact.fromJson(opened.getStringExtra(ContactActivity.EXTRA_CONTACT_JSON)).getName();
	}

	/** A search by name lists just the matching contacts; a tap opens the tapped one. */
	@Test
	public void searchByNameFindsMatchesAndOpensOne() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				search(SearchActivity.SEARCH_MODE_SINGLE_CATEGORY, "Dorsey")).setup().get();
		AppTestSupport.settle();

		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals("[Dan Dorsey, Daniel Dorsey]", names(grid).toString());
		// Position 1 is the second result, so the check proves that the tap opens the tapped
		// contact and not just the first match.
		shadowOf(grid).performItemClick(1);
		assertEquals("Daniel Dorsey", openedContactName(activity));
	}

	@Test
	public void searchWithNoMatchShowsEmptyState() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				search(SearchActivity.SEARCH_MODE_SINGLE_CATEGORY, "Nobody")).setup().get();
		AppTestSupport.settle();

		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.viewSwitcher);
		// With zero results the switcher shows child 1 instead of child 0.
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals(0, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	/** A company link with no title searches that company. */
	@Test
	public void linkWithoutTitleSearchesIt() {
		// getIntentForQueryAndMode turns a link whose only filter is a company (its bracketed key
		// percent-encoded) into a search intent with no title.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.getIntentForQueryAndMode(
				EvvaniaApplication.getInstance(), Uri.parse("evvania://search/?filters%5Bemployment.company%5D=Globex"),
				SearchActivity.SEARCH_MODE_SINGLE_CATEGORY)).setup().get();
		AppTestSupport.settle();
		assertEquals("[Dan Dorsey, Hank Hill]", names((GridView) activity.findViewById(R.id.gridview)).toString());
	}

	/** Typing in the search field offers contacts and terms; the search key groups the results by field. */
	@Test
	public void typingOffersMatchesAndSearchGroupsByField() {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		AppTestSupport.settle();
		SearchActivity activity = controller.get();
		BAutoCompleteTextView field = (BAutoCompleteTextView) activity.findViewById(R.id.autocomplete_textview);

		// Each setText runs the field's filtering, and settle lets the suggestion request answer
		// before the adapter is read.
		field.setText("Glob");
		AppTestSupport.settle();
		AutocompleteAdapter suggestions = (AutocompleteAdapter) field.getAdapter();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < suggestions.getCount(); i++) {
			Object item = suggestions.getItem(i);
			// An item is either a Contact or a SearchToken; any other type would throw a
			// ClassCastException here. The expected list shows contacts ahead of the term.
			offered.add(item instanceof Contact ? ((Contact) item).getName() : ((AutocompleteAdapter.SearchToken) item).value);
		}
		assertEquals("[Dan Dorsey, Hank Hill, Globex]", offered.toString());

		field.setText("Acme");
		// IME_ACTION_SEARCH takes the same path as the keyboard's search key, and the grouped
		// results land in the fragment that fieldsAdapter finds by tag.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppTestSupport.settle();
		ContactFieldsAdapter fields = fieldsAdapter(activity);
		assertEquals("[email[Carol Chen], company[Carol Chen, Ivy Ito]]", groups(fields));

		// Carol deleted: her email field is left empty and loses its header; the company keeps its own
		deleted(activity, (Contact) fields.getItem(0));
		assertEquals("[company[Ivy Ito]]", groups(fields));
	}

	/** A contact deleted from one field's results, after its second page has loaded, leaves all the others. */
	@Test
	public void deletingFromAFieldKeepsEarlierPages() throws Exception {
		// Adds 62 contacts whose names all contain "Person" to the first user's contacts in the
		// sample data, writes the result to a temporary file and starts a server over it.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StandInServer.SAMPLE_DATA)),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray contacts = data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("contacts");
		for (int i = 0; i < 62; i++) {
			contacts.add(JsonParser.parseString("{\"id\":\"c-p" + i + "\",\"name\":\"Pat Person " + i + "\"}"));
		}
		// deleteOnExit removes the file when the JVM exits.
		File file = File.createTempFile("contacts", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server = StandInServer.start(file);

		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				search(SearchActivity.SEARCH_MODE_MULTI_CATEGORY, "Person").putExtra(SearchActivity.EXTRA_FIELD, "name")).setup().get();
		AppTestSupport.settle();
		ContactFieldsAdapter fields = fieldsAdapter(activity);
		// Asking the adapter for the view at position 59 is what makes it load the next page; the
		// settle after it lets that page arrive, bringing the count to 62.
		fields.getView(59, null, (GridView) activity.findViewById(R.id.gridview));
		AppTestSupport.settle();
		assertEquals(62, fields.getCount());
		deleted(activity, (Contact) fields.getItem(0));
		// 62 becomes 61: the delete removes only the one contact and keeps every row loaded before
		// it.
		assertEquals(61, fields.getCount());
	}

	private static ContactFieldsAdapter fieldsAdapter(Activity activity) {
		// The adapter is reached through the fragment registered under the search_tag string,
		// using the platform fragment manager.
		return (ContactFieldsAdapter) ((SearchFieldsFragment) activity.getFragmentManager()
				.findFragmentByTag(activity.getString(R.string.search_tag))).getAdapter();
	}

	/** The headers shown, each as field[contact names]. */
	private static String groups(ContactFieldsAdapter fields) {
		// For a header whose field is email and which holds one contact, the entry reads email
		// followed by that contact's name in square brackets.
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < fields.getNumHeaders(); i++) {
			ContactFieldsAdapter.ContactFieldsResponseField group = fields.getContactFieldsResponse(i);
			List<String> members = new ArrayList<>();
			for (Contact c : group.contacts) {
				members.add(c.getName());
			}
			groups.add(group.field + members);
		}
		return groups.toString();
	}

	/** Sends what the contact screen sends once the contact is deleted. */
	private static void deleted(Activity from, Contact contact) {
		from.sendBroadcast(new Intent(ContactFragment.ACTION_DELETE_CONTACT)
				.putExtra(ContactActivity.EXTRA_DELETED_CONTACT, contact.toJsonString()));
		// idleMainLooper runs the receiver before returning, so callers can assert right after
		// this without calling settle.
		ShadowLooper.idleMainLooper();
	}

	/** A suggestions request run in place whose answer its parser rejects fails, and its error listener gets the parse error. */
	@Test
	public void syncRequestDeliversItsParseError() {
		// A one-element array lets the anonymous listener hand the error back, since a captured
		// local variable must be effectively final.
		final VolleyError[] error = new VolleyError[1];
		// The answer to "me" does not parse as a Contact array, so the parse step of this request
		// fails.
		GsonRequest<Contact[]> request = new GsonRequest<>("me", Contact[].class, new BRequest.BListener<Contact[]>() {
			@Override
			public void onErrorResponse(VolleyError e) {
				error[0] = e;
			}
		});
		// executeSyncRequest returns false on failure and calls the error listener before it
		// returns, which is why error[0] is already set on the next line.
		assertFalse(BVolley.i().executeSyncRequest(request, RuntimeEnvironment.getApplication()));
		assertTrue(error[0] instanceof ParseError);
	}

	/** Search requests send the phone's location with decimal points, whatever the phone's language. */
	@Test
	public void searchRequestSendsTheLocationInAnyLanguage() throws Exception {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.5);
		here.setLongitude(9.25);
		// The simulated network fix at 45.5, 9.25 becomes the phone's location for the request
		// built below.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Locale before = Locale.getDefault();
		// The German default locale writes decimals with a comma, so a locale-dependent format
		// would give 45,500000 where the header must hold 45.500000.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("45.500000,9.250000", new AutocompleteProvider.TokenAutocompleteRequest("Glob").getHeaders().get("X-Evvania-Location"));
		} finally {
			// Restoring the default in finally keeps later tests from running under the German
			// locale even when the assertion fails.
			Locale.setDefault(before);
		}
	}

	/** Home's explore row lists the server's groups; a search group opens its own screen with the group's contacts. */
	@Test
	public void exploreGroupListsItsContacts() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		AppTestSupport.clickText(home.findViewById(R.id.home_fragment_footer), home.getString(R.string.explore));
		Intent discover = shadowOf(home).getNextStartedActivity();
		assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
		// DiscoverActivity is built from the intent the home row actually started, so the test
		// also covers that intent's extras.
		DiscoverActivity host = Robolectric.buildActivity(DiscoverActivity.class, discover).setup().get();
		AppTestSupport.settle();
		ListView list = (ListView) host.findViewById(R.id.listViewExplore);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ContactGroup) {
				titles.add(((ContactGroup) item).getTitle());
			}
		}
		List<String> served = new ArrayList<>();
		// The titles come from the server through the API, so the list must match its order
		// exactly.
		for (JsonElement group : JsonParser.parseString(get("explore")).getAsJsonArray()) {
			served.add(group.getAsJsonObject().get("title").getAsString());
		}
		assertEquals(served, titles);

		// a list group's address is no screen's: the code's toast says so
		shadowOf(host.getApplication()).checkActivities(true);
		// A title's index is a valid list position only while every item in the list is a
		// ContactGroup, since the loop above skips other items.
		shadowOf(list).performItemClick(titles.indexOf("Family"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Activity found for url:"));

		shadowOf(list).performItemClick(titles.indexOf("Globex"));
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(ExploreGroupActivity.class.getName(), opened.getComponent().getClassName());
		ExploreGroupActivity group = Robolectric.buildActivity(ExploreGroupActivity.class, opened).setup().get();
		AppTestSupport.settle();
		// The group screen takes its title from the group it was opened with.
		assertEquals("Globex", group.getTitle().toString());
		assertEquals("[Dan Dorsey, Hank Hill]", names((GridView) group.findViewById(R.id.gridview)).toString());
	}

	/** A contact link reaching the running home screen opens that contact. */
	@Test
	public void deepLinkOpensContact() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		AppTestSupport.settle();
		// Clearing drops the intents started during setup, so the next read returns the deep
		// link's intent.
		shadowOf(home.get()).clearNextStartedActivities();
		// newIntent delivers the link to the running activity through onNewIntent; no new activity
		// is built.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvania://contacts/c-grace")));
		Intent opened = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), opened.getComponent().getClassName());

		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, opened).setup().get();
		AppTestSupport.settle();
		// shows searches the whole decor view, so the name may appear in any TextView of the
		// contact screen.
		assertTrue(shows(contact.getWindow().getDecorView(), "Grace Green"));
	}

	/** The note action: pick contacts in the grid, confirm, type a note; the server adds it to each picked contact. */
	@Test
	public void selectedContactsGetANote() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				search(SearchActivity.SEARCH_MODE_SINGLE_CATEGORY, "Dorsey")).setup().get();
		AppTestSupport.settle();
		// Choosing the note action puts the grid into selection mode, so the tap below selects a
		// contact instead of opening it, hence the null check.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.multi_note));
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		shadowOf(grid).performItemClick(1);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.selecting_done));
		AppTestSupport.settle();

		// The dialog appears after the done action and settle; its positive button sends the note,
		// and the next settle lets that request finish.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.note_body)).setText("Met at the fair");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();

		// Only position 1 was picked, so only that contact's stored record holds the note and the
		// other match's record must not.
		assertTrue(get("contacts/c-dan2").contains("Met at the fair"));
		assertTrue(!get("contacts/c-dan").contains("Met at the fair"));
	}

	/** Turning the phone while the note dialog is open brings the dialog back with its title. */
	@Test
	public void noteDialogComesBackAfterRotation() {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
				search(SearchActivity.SEARCH_MODE_SINGLE_CATEGORY, "Dorsey")).setup();
		AppTestSupport.settle();
		SearchActivity activity = controller.get();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.multi_note));
		shadowOf((GridView) activity.findViewById(R.id.gridview)).performItemClick(1);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.selecting_done));
		// recreate destroys and rebuilds the activity as a rotation would; the old instance in
		// activity is still used below, only to read a string resource.
		controller.recreate();
		AppTestSupport.settle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.add_note)));
	}

	private static String get(String path) throws Exception {
		// Issues a GET with the test user's token and no body, and returns the answer as text.
		return AppTestSupport.api("GET", path, "alice-token", null);
	}

	/**
	 * Depth-first search that returns true at the first TextView whose text contains the given
	 * text as a substring, and false for any other leaf.
	 */
	private static boolean shows(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
