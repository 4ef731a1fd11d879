package com.evvania.android.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.ContactDetailActivity;
import com.evvania.android.activity.GalleryActivity;
import com.evvania.android.activity.ProfileActivity;
import com.evvania.android.activity.SelectContactsActivity;
import com.evvania.android.activity.UnmergeServicesActivity;
import com.evvania.android.form.BWFormModel;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.model.Contact;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;

/**
 * A contact, its detail list and gallery, sharing, deleting, merging and unmerging, and the own profile, each tried as
 * alice would against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	private StandInServer server;

	@Before
	public void setUp() throws IOException {
		server = AppTestSupport.startHost();
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		// Sign-in runs first, since its start-up work needs both login and token. The account
		// flags are set after it.
		AppTestSupport.signIn("alice", "alice-token");
		prefs.setValid(true);
		prefs.setReady(true);
		prefs.setKeyReadyWelcomed(true);
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped after each test, so the next setUp can start it again.
		server.stop();
	}

	@Test
	public void contactOpensWithItsFieldsFromTheServer() throws Exception {
		// A grid cell carries only part of the contact; the card shows what the server has.
		Activity activity = open("{\"id\":\"c-carol\",\"name\":\"Carol\"}");
		// The title comes from the server's record: the JSON passed in names the contact
		// differently.
		assertEquals("Carol Chen", activity.getTitle().toString());
		assertNotNull(row(activity, "Acme Corp"));
		assertNotNull(row(activity, "carol@acme.example.com"));
	}

	/** A contact whose JSON has null logins next to its addresses opens all the same. */
	@Test
	public void contactWithNullLoginsOpens() throws Exception {
		// The activity is built directly with its JSON extra instead of through open, so the exact
		// JSON given, including the null logins, is what the screen receives.
		Activity activity = Robolectric.buildActivity(ContactActivity.class, new Intent().putExtra(ContactActivity.EXTRA_CONTACT_JSON,
				"{\"id\":\"c-bob\",\"name\":\"Bob Baker\",\"physical_addresses\":[],\"logins\":null}")).setup().get();
		AppTestSupport.settle();
		assertEquals("Bob Baker", activity.getTitle().toString());
		assertNotNull(row(activity, "bob@example.com"));
	}

	@Test
	public void detailListOpensFromTheMoreRow() throws Exception {
		// Two websites are stored on the server first, so the card has a website row that leads to
		// the detail list.
		api("PUT", "contacts/c-carol", "{\"websites\":[{\"url\":\"http://a.example\"},{\"url\":\"http://b.example\"}]}");
		Activity activity = open("{\"id\":\"c-carol\"}");
		row(activity, "http://a.example").performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
		// The detail screen is built from the intent the card started, so it gets the same extras.
		Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
		assertNotNull(row(detail, "http://a.example"));
		assertNotNull(row(detail, "http://b.example"));
	}

	@Test
	public void galleryOpensFromTheHeaderPhoto() throws Exception {
		Activity activity = open("{\"id\":\"c-carol\"}");
		activity.findViewById(R.id.contact_image_view).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.gallery_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(pager.getChildAt(0).findViewById(R.id.gallery_image));
	}

	@Test
	public void connectThenDisableSharingChangesTheServer() throws Exception {
		Activity activity = open("{\"id\":\"c-bob\"}");
		activity.findViewById(R.id.connect_button).performClick();
		AppTestSupport.settle();
		// Connecting is checked on the server, not on screen.
		assertEquals("outbound_requested", contact("c-bob").get("sharing").getAsString());

		// Bob accepts; the card opened again offers to disable the sharing.
		AppTestSupport.api("POST", "shares/accept?user_id=u-alice", "bob-token", null);
		// The card is opened again so it reads the new sharing state.
		activity = open("{\"id\":\"c-bob\"}");
		row(activity, activity.getString(R.string.disable_sharing)).performClick();
		AppTestSupport.settle();
		assertEquals("disabled", contact("c-bob").get("sharing").getAsString());
	}

	@Test
	public void deletedContactIsGoneFromLaterSearches() throws Exception {
		Activity activity = open("{\"id\":\"c-grace\"}");
		row(activity, activity.getString(R.string.delete)).performClick();
		AppTestSupport.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The neutral button confirms the delete in this dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the latest broadcast is checked, since earlier ones may come from other app work.
		assertEquals(ContactFragment.ACTION_DELETE_CONTACT, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(0, JsonParser.parseString(api("GET", "search?q=Grace", null)).getAsJsonArray().size());
	}

	@Test
	public void twoContactsMergeIntoOne() throws Exception {
		Activity activity = open("{\"id\":\"c-dan\"}");
		row(activity, activity.getString(R.string.merge)).performClick();
		Intent selectIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity select = Robolectric.buildActivity(SelectContactsActivity.class, selectIntent).setup().get();
		AppTestSupport.settle();
		GridView grid = (GridView) select.findViewById(R.id.gridview);
		int position = positionOf(grid, "Daniel Dorsey");
		// The grid's child index is used as the adapter position, which holds only while the grid
		// shows from its first item.
		AppTestSupport.tap(grid.getChildAt(position));
		shadowOf(select).clickMenuItem(R.id.selecting_done);
		// Hands the selection screen's result back to the card as if it had finished.
		shadowOf(activity).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		AppTestSupport.settle();

		assertTrue(activity.isFinishing());
		assertEquals(ContactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		JsonObject merged = contact("c-dan");
		assertEquals(2, merged.getAsJsonArray("services").size());
		// The merged-away contact no longer turns up in search, and the kept one now lists both
		// services.
		assertEquals(0, JsonParser.parseString(api("GET", "search?q=Daniel", null)).getAsJsonArray().size());
	}

	@Test
	public void mergedContactUnmergesBack() throws Exception {
		// The merge is made through the API first, so the card offers the unmerge row.
		api("POST", "merges", "{\"ids\":[\"c-dan\",\"c-dan2\"]}");
		Activity activity = open("{\"id\":\"c-dan\"}");
		row(activity, activity.getString(R.string.unmerge)).performClick();
		Intent unmergeIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity unmerge = Robolectric.buildActivity(UnmergeServicesActivity.class, unmergeIntent).setup().get();
		AppTestSupport.settle();
		ListView list = (ListView) unmerge.getFragmentManager().findFragmentById(R.id.unmerge_services_fragment).getView();
		// Makes the list create its rows so that a child exists at the found position.
		shadowOf(list).populateItems();
		int position = positionOf(list, "Daniel Dorsey");
		list.getChildAt(position).findViewById(R.id.unmerge_image).performClick();
		shadowOf(unmerge).clickMenuItem(R.id.action_done);
		shadowOf(activity).receiveResult(unmergeIntent, Activity.RESULT_OK, shadowOf(unmerge).getResultIntent());
		AppTestSupport.settle();

		assertTrue(activity.isFinishing());
		assertEquals("Dan Dorsey", contact("c-dan").get("name").getAsString());
		assertEquals("Daniel Dorsey", contact("c-dan2").get("name").getAsString());
	}

	@Test
	public void ownProfileIsEditedAndSaved() throws Exception {
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		AppTestSupport.settle();
		assertNotNull(row(activity, "+1 415 555 0100"));
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		edit(activity, "Alice Archer").setText("Alice B. Archer");
		// An emptied phone number is dropped from the card when editing ends.
		edit(activity, "+1 415 555 0100").setText("");
		shadowOf(activity).clickMenuItem(R.id.action_contact_edit_confirm);
		AppTestSupport.settle();

		JsonObject saved = contact("c-alice");
		assertEquals("Alice B. Archer", saved.get("name").getAsString());
		assertEquals(0, saved.getAsJsonArray("phone_numbers").size());
		// The emptied number is gone from the screen after saving, as well as from the server.
		assertNull(findRow(activity.getWindow().getDecorView(), "+1 415 555 0100"));
	}

	/** Leaving a contact whose photo did not change lets go of its photo-change receiver. */
	@Test
	public void leavingAContactReleasesItsReceiver() {
		Activity grid = Robolectric.buildActivity(Activity.class).setup().get();
		Contact.fromJson("{\"id\":\"c-carol\"}").openProfile(grid);
		Robolectric.buildActivity(ContactActivity.class, shadowOf(grid).getNextStartedActivity()).setup().pause().stop().destroy();
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ContactActivity.ACTION_PHOTO_CHANGED))) {
			// The prefix match also covers ContactFragment's inner and anonymous classes, so any
			// receiver registered by the fragment counts.
			assertFalse(r.getClass().getName().startsWith(ContactFragment.class.getName()));
		}
	}

	/** A merge the server refuses (the other contact is gone) closes its progress dialog, so the screen is usable. */
	@Test
	public void failedMergeClosesItsProgress() throws Exception {
		Activity activity = open("{\"id\":\"c-dan\"}");
		row(activity, activity.getString(R.string.merge)).performClick();
		Intent selectIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The selection screen is skipped and a result naming a contact the server lacks is
		// delivered, so the merge request fails.
		shadowOf(activity).receiveResult(selectIntent, Activity.RESULT_OK, new Intent().putExtra("JSON_STR", "[{\"id\":\"c-gone\"}]"));
		AppTestSupport.settle();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	/** Opens a contact as a tap on a grid cell does (Contact.openProfile) and lets it load. */
	private Activity open(String json) {
		// A plain activity stands in for the grid screen, and the intent it starts is captured
		// instead of being run.
		Activity grid = Robolectric.buildActivity(Activity.class).setup().get();
		Contact.fromJson(json).openProfile(grid);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
		AppTestSupport.settle();
		return activity;
	}

	/** The form row whose title is the text. */
	private static View row(Activity activity, String title) {
		View found = findRow(activity.getWindow().getDecorView(), title);
		assertNotNull("No row " + title, found);
		return found;
	}

	private static View findRow(View view, String title) {
		// Rows are matched by their BWFormModel tag's title and not by visible text. The search is
		// depth-first, and the first match wins.
		if (view.getTag() instanceof BWFormModel && title.equals(((BWFormModel) view.getTag()).getTitle())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findRow(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static EditText edit(Activity activity, String title) {
		// Expects the row to hold an EditText tagged "edit", which a row has only while editing is
		// on.
		return (EditText) row(activity, title).findViewWithTag("edit");
	}

	private static int positionOf(android.widget.AdapterView<?> view, String name) {
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			// Positions are adapter positions. Items that are not Contacts are skipped, and a
			// missing name ends the test with an AssertionError.
			if (item instanceof Contact && name.equals(((Contact) item).getName())) {
				return i;
			}
		}
		throw new AssertionError("No " + name);
	}

	private static JsonObject contact(String id) throws IOException {
		return JsonParser.parseString(api("GET", "contacts/" + id, null)).getAsJsonObject();
	}

	private static String api(String method, String path, String body) throws IOException {
		// Every call goes out as the signed-in test user.
		return AppTestSupport.api(method, path, "alice-token", body);
	}
}
