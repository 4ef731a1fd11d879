/*
 * Robolectric tests of sharing: answering share requests, inviting contacts, the connections grid
 * and improving contacts. Each test runs a signed-in user against a fresh local StandInServer and
 * goes through HomeActivity or builds a sharing screen directly. Helpers click Home rows, find
 * rows by adapter position and call the server's API with the user's token. Outcomes are checked
 * both on screen and through the server's own responses, so a test shows that a click really
 * changed the server.
 */
package com.evvania.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.ImproveContactsActivity;
import com.evvania.android.activity.SharesActivity;
import com.evvania.android.activity.SharingAppActivity;
import com.evvania.android.activity.SharingRequestActivity;
import com.evvania.android.fragment.HomeFragment;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.server.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Share requests, invites, connections and improve contacts, tried as alice would on the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

	private StandInServer server;

	/**
	 * signIn stores the token and login; the valid, ready and welcomed flags skip the onboarding
	 * screens that would otherwise open first.
	 */
	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startHost();
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		AppTestSupport.signIn("alice", "alice-token");
		prefs.setValid(true);
		prefs.setReady(true);
		prefs.setKeyReadyWelcomed(true);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void acceptsOneRequestAndRejectsTheOther() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		HomeFragment footer = (HomeFragment) home.getFragmentManager().findFragmentById(R.id.home_fragment_footer);
		// The footer's count comes from the server at launch; the two fixture requests appear in
		// the order the list checks below.
		assertEquals(2, footer.requestCount);

		Activity requests = open(home, "Share requests", SharingRequestActivity.class);
		ListView list = (ListView) requests.findViewById(R.id.listViewShareRequest);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Bob Baker", rowText(list, 0, R.id.share_request_title));
		assertEquals("Erin Evans", rowText(list, 1, R.id.share_request_title));

		// Settles after each click, so the reject finds the list as the accept left it.
		row(list, 0).findViewById(R.id.accept_button).performClick();
		AppTestSupport.settle();
		row(list, 1).findViewById(R.id.reject_button).performClick();
		AppTestSupport.settle();

		// The rejected request drops out of the list; the accepted one stays, with its accept
		// button hidden.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.accept_button).getVisibility());
		JsonArray left = api("GET", "shares/requests", null).getAsJsonArray();
		assertEquals(1, left.size());
		assertEquals("u-bob", left.get(0).getAsJsonObject().get("id").getAsString());
		assertTrue(left.get(0).getAsJsonObject().get("accepted").getAsBoolean());
		// The server's pending count is 0 after one accept and one reject, and the footer has been
		// updated to match without reopening Home.
		int serverCount = api("GET", "me", null).getAsJsonObject().getAsJsonObject("user").get("requested_shares_count").getAsInt();
		assertEquals(0, serverCount);
		assertEquals(serverCount, footer.requestCount);
	}

	/** Bob's request, rejected meanwhile on another device, can't be accepted here: it stays open and the count stays. */
	@Test
	public void failedAcceptLeavesTheRequestOpen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		HomeFragment footer = (HomeFragment) home.getFragmentManager().findFragmentById(R.id.home_fragment_footer);
		ListView list = (ListView) open(home, "Share requests", SharingRequestActivity.class).findViewById(R.id.listViewShareRequest);
		// Rejects the request on the server after the list has loaded, so the screen still offers
		// an accept that the server will refuse.
		api("POST", "shares/u-bob/reject", null);

		row(list, 0).findViewById(R.id.accept_button).performClick();
		AppTestSupport.settle();
		// After the refused accept the button stays visible and the footer count stays 2; nothing
		// changes on screen.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.accept_button).getVisibility());
		assertEquals(2, footer.requestCount);
	}

	@Test
	public void invitesTwoContactsAndCatchesAnInvalidEmail() throws Exception {
		// Dan's second address is malformed; the picker offers it.
		api("PUT", "contacts/c-dan", "{\"emails\":[{\"address\":\"dan@example.org\"},{\"address\":\"dan(at)example\"}]}");
		// The share count is taken before anything is sent, so both later checks measure only what
		// this test adds.
		int sharedBefore = api("GET", "shares", null).getAsJsonArray().size();
		// First use on this phone: alice is ready but not yet welcomed here, so the server's message is the help.
		EvvaniaApplication.getPrefsHelper().setKeyReadyWelcomed(false);
		Activity sharing = Robolectric.buildActivity(SharingAppActivity.class).setup().get();
		AppTestSupport.settle();
		assertEquals(api("GET", "shares/message", null).getAsJsonObject().get("message").getAsString(),
				((TextView) sharing.findViewById(R.id.help_view)).getText().toString());
		ListView list = (ListView) sharing.findViewById(R.id.listViewSharing);
		// Positions are looked up among the visible rows, so both contacts must be on screen.
		int dan = position(list, "Dan Dorsey", R.id.name);
		int grace = position(list, "Grace Green", R.id.name);

		Spinner emails = (Spinner) row(list, dan).findViewById(R.id.spinner);
		// Index 1 chooses the malformed address added above.
		emails.setSelection(1);
		AppTestSupport.settle();
		row(list, dan).performClick();
		shadowOf(sharing).clickMenuItem(R.id.done);
		AppTestSupport.settle();
		assertEquals("Error in sending, try again!", ShadowToast.getTextOfLatestToast());
		assertFalse(sharing.isFinishing());
		// The failed send adds no share at all, and the screen stays open so the user can retry.
		assertEquals(sharedBefore, api("GET", "shares", null).getAsJsonArray().size());

		((Spinner) row(list, dan).findViewById(R.id.spinner)).setSelection(0);
		AppTestSupport.settle();
		row(list, grace).performClick();
		shadowOf(sharing).clickMenuItem(R.id.done);
		AppTestSupport.settle();

		assertTrue(sharing.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(sharing).getNextStartedActivity().getComponent().getClassName());
		List<String> shared = names(api("GET", "shares", null).getAsJsonArray());
		// Both invites arrive in one send, so exactly two shares are added.
		assertEquals(sharedBefore + 2, shared.size());
		assertTrue(shared.contains("Dan Dorsey") && shared.contains("Grace Green"));
	}

	/** Ask everyone sends a request to every suggestion but the rows the user unchecked. */
	@Test
	public void askEveryoneLeavesOutUncheckedRows() throws Exception {
		Activity sharing = Robolectric.buildActivity(SharingAppActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = (ListView) sharing.findViewById(R.id.listViewSharing);
		int dan = position(list, "Dan Dorsey", R.id.name);
		// The row is clicked twice, leaving it unchecked, as the assertion that its contact gets
		// no share confirms.
		row(list, dan).performClick();
		row(list, dan).performClick();
		// Clicking the unselectAll view sends the requests; nothing else in this test sends them.
		sharing.findViewById(R.id.unselectAll).performClick();
		AppTestSupport.settle();

		List<String> shared = names(api("GET", "shares", null).getAsJsonArray());
		assertFalse(shared.toString(), shared.contains("Dan Dorsey"));
		assertTrue(shared.contains("Grace Green"));
	}

	@Test
	public void connectionsListTheSharedContacts() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		Activity shares = open(home, "Connections", SharesActivity.class);

		// The grid is found by searching for the first shown GridView, since the test does not
		// look it up by id.
		GridView grid = findGrid(shares.getWindow().getDecorView());
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			shown.add(((com.evvania.android.model.Contact) grid.getAdapter().getItem(i)).getName());
		}
		// The grid shows the server's shares in the same order, compared item by item through the
		// adapter.
		assertEquals(names(api("GET", "shares", null).getAsJsonArray()), shown);
		assertTrue(shown.contains("Carol Chen") && shown.contains("Hank Hill"));

		// a tap on a connection opens it
		AppTestSupport.tap(grid.getChildAt(0));
		assertEquals(ContactActivity.class.getName(), shadowOf(shares).getNextStartedActivity().getComponent().getClassName());

		// with no connections left, the empty state's button opens the invite screen
		for (JsonElement c : api("GET", "shares", null).getAsJsonArray()) {
			api("DELETE", "shares/" + c.getAsJsonObject().get("id").getAsString(), null);
		}
		// A new Connections screen is opened from Home because only a fresh load shows the empty
		// state.
		Activity none = open(home, "Connections", SharesActivity.class);
		AppTestSupport.tap(none.findViewById(R.id.no_connections_button));
		assertEquals(SharingAppActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void improvesTheSelectedContacts() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		Activity improve = open(home, "Improve your contacts", ImproveContactsActivity.class);
		ListView list = (ListView) improve.findViewById(R.id.improve_contacts_list);
		List<String> before = names(api("GET", "improve_contacts", null).getAsJsonObject().getAsJsonArray("contacts"));
		assertEquals(before.size(), list.getAdapter().getCount());

		String first = rowText(list, 0, R.id.improve_title);
		// Both clicks are on position 0 because each selected contact leaves the list, and the
		// next one moves up into that slot.
		list.performItemClick(row(list, 0), 0, 0);
		// Moves the main looper on by two seconds so the delayed removal runs before the next
		// title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		String second = rowText(list, 0, R.id.improve_title);
		list.performItemClick(row(list, 0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(before.size() - 2, list.getAdapter().getCount());

		// The home button finishes the screen and sends the selected contacts; the server's list
		// then lacks both titles.
		improve.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppTestSupport.settle();

		assertTrue(improve.isFinishing());
		List<String> after = names(api("GET", "improve_contacts", null).getAsJsonObject().getAsJsonArray("contacts"));
		assertFalse(after.contains(first) || after.contains(second));
		assertEquals(before.size() - 2, after.size());
	}

	/** Clicks the Home row titled text and starts the screen it asks for. */
	private static Activity open(Activity from, String text, Class<? extends Activity> expected) {
		// Clicks the first view in the window showing the text, checks that the started intent
		// targets the expected class, then builds that activity from it and settles its requests.
		AppTestSupport.clickText(from.getWindow().getDecorView(), text);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		Activity started = Robolectric.buildActivity(expected, next).setup().get();
		AppTestSupport.settle();
		return started;
	}

	private static GridView findGrid(View view) {
		// isShown is false for a view that is hidden or has a hidden ancestor, so a grid that is
		// not on screen is skipped.
		if (view instanceof GridView && view.isShown()) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			// Depth-first in child order; the first shown grid found is returned, and null when
			// there is none.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView found = findGrid(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row view at position, as the list shows it. */
	private static View row(AdapterView<?> list, int position) {
		// Converts an adapter position to a child index; a row scrolled off screen has no child,
		// and the result is then null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String rowText(AdapterView<?> list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static int position(AdapterView<?> list, String text, int id) {
		// Only rows currently laid out are searched, and the adapter position of the first match
		// is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(rowText(list, i + list.getFirstVisiblePosition(), id))) {
				return i + list.getFirstVisiblePosition();
			}
		}
		// A contact that is not on screen fails the test here rather than giving a wrong position.
		throw new AssertionError(text + " not shown");
	}

	private static List<String> names(JsonArray contacts) {
		List<String> names = new ArrayList<>();
		for (JsonElement c : contacts) {
			// Every element must have a name field; order is kept so lists can be compared with
			// the grid.
			names.add(c.getAsJsonObject().get("name").getAsString());
		}
		return names;
	}

	/** Calls the stand-in's API as alice. */
	private static JsonElement api(String method, String path, String json) throws Exception {
		// Every call uses the signed-in user's token, and the response body is parsed as JSON.
		return JsonParser.parseString(AppTestSupport.api(method, path, "alice-token", json));
	}
}
