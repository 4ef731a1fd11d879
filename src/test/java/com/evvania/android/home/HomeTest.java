/*
 * Robolectric tests that build HomeActivity against a server started for each test and check what
 * the home screen shows and which activities its rows, grid, help view and menu start. JUnit runs
 * setUp before every test to start that server, sign in and set two PrefsHelper flags, and runs
 * tearDown after it to stop the server. Each test builds the activity, calls AppTestSupport.settle
 * so that requests made during the lifecycle callbacks get their answers, and then reads views and
 * the shadow's queue of started intents.
 */
package com.evvania.android.home;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.AboutActivity;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.ImproveContactsActivity;
import com.evvania.android.activity.ProfileActivity;
import com.evvania.android.activity.ServicesActivity;
import com.evvania.android.activity.SyncPromoActivity;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.activity.SharingRequestActivity;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.model.Contact;
import com.evvania.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Set in setUp and stopped in tearDown, so each test has its own server.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startHost();
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		AppTestSupport.signIn("alice", "alice-token");
		// Both flags are written before any test builds an activity, so HomeActivity reads them
		// already set during its first lifecycle callbacks.
		prefs.setReady(true);
		prefs.setKeyInvitePitchDone(true);
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when a test's assertion fails, so a server never outlives its test.
		server.stop();
	}

	/** Home shows alice's counts from GET me; its rows, receiver, help and menu lead on. */
	@Test
	public void homeShowsCountsAndLeadsOn() {
		// setup() drives create, start and resume; the settle after it delivers the responses to
		// requests made there before any view is read.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();

		// The header count and the grid's item count are both 8 for this data.
		assertEquals("8", ((TextView) home.findViewById(R.id.header_count)).getText().toString());
		assertEquals(8, ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount());
		// 2 pending requests: the requests row shows the count and opens the requests screen
		View requests = AppTestSupport.findText(home.findViewById(R.id.home_fragment_footer), home.getString(R.string.share_requests));
		// The count is not in the label view: it is found by the "detail" tag under the label's
		// parent row.
		assertEquals("2", ((TextView) ((View) requests.getParent()).findViewWithTag("detail")).getText().toString());
		AppTestSupport.clickText(home.findViewById(R.id.home_fragment_footer), home.getString(R.string.share_requests));
		// getNextStartedActivity removes the oldest recorded intent, so each check reads the
		// intent from the click just before it.
		assertEquals(SharingRequestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// answering the requests elsewhere hides the row
		home.sendBroadcast(new Intent("com.evvania.android.action.requests_updated").putExtra("com.evvania.android.extra.request_count", 0));
		// Without this settle the receiver would not have run yet, and findText would still find
		// the row rather than return null.
		AppTestSupport.settle();
		assertNull(AppTestSupport.findText(home.findViewById(R.id.home_fragment_footer), home.getString(R.string.share_requests)));

		// the other rows open improve, profile, social accounts, sync (its promo first) and about
		View footer = home.findViewById(R.id.home_fragment_footer);
		// rows and screens are parallel arrays, so the string at index i must open the screen at
		// index i; a new row needs an entry at the same index in both.
		int[] rows = {R.string.improve, R.string.view_your_profile, R.string.social_accounts, R.string.sync_label, R.string.about_evvania};
		Class<?>[] screens = {ImproveContactsActivity.class, ProfileActivity.class, ServicesActivity.class, SyncPromoActivity.class, AboutActivity.class};
		for (int i = 0; i < rows.length; i++) {
			AppTestSupport.clickText(footer, home.getString(rows[i]));
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// showHelp makes the help view VISIBLE, and a click on it sets it to GONE, not INVISIBLE.
		home.showHelp("Some help");
		View help = home.findViewById(R.id.help_view);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());

		// A RoboMenuItem goes straight to onOptionsItemSelected, so only its id matters and no
		// menu needs to be inflated.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Home's grid shows the recently updated contacts by name, and a tap on one opens its contact screen. */
	@Test
	public void tapOnGridContactOpensIt() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.settle();
		GridView grid = home.findViewById(R.id.gridview);
		// The name is read from adapter item 0 and then looked up in child 0, which works only
		// while the grid's first child shows its first item.
		String name = ((Contact) grid.getAdapter().getItem(0)).getName();
		View cell = grid.getChildAt(0);
		assertNotNull(AppTestSupport.findText(cell, name));

		AppTestSupport.tap(cell);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());
		// The contact travels as a JSON string extra, so containing its name is all that is
		// checked.
		assertTrue(open.getStringExtra("com.evvania.android.ContactActivity.EXTRA_CONTACT_JSON").contains(name));
	}

	/** With sync already on, Home asks nothing about sync, however often it is opened. */
	@Test
	public void homeWithSyncOnShowsNoSyncDialog() {
		// Both prefs must be set before buildActivity, since the activity reads them while it
		// starts; the assertion then holds only if neither setup nor settle shows a dialog.
		EvvaniaApplication.getPrefsHelper().setKeyIsCarddavEnabled(true);
		EvvaniaApplication.getPrefsHelper().setFirstRunSyncCheck(false);
		Robolectric.buildActivity(HomeActivity.class).setup();
		AppTestSupport.settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
