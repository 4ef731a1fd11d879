/*
 * Tests the phone-side contact and group storage (ContactsManager, GroupManager, ContactsSource
 * and the entity classes) against the Robolectric contacts provider. Each test prepares the
 * provider and engine statics and takes the account object, which is never registered with the
 * AccountManager. The round-trip test fetches one rich vCard from the local server, stops the
 * server, writes the card to the phone and reads it back. It then matches every entity with
 * isInSync. The other tests cover group type filtering, the pending membership queue, rows with
 * missing or unreadable values, how an anniversary is stored under a non-default time zone, and
 * copying a group title.
 */
package org.dmfs.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.dmfs.SyncFixture;
import org.dmfs.contacts.entity.ContactAnniversary;
import org.dmfs.contacts.entity.ContactDisplayName;
import org.dmfs.contacts.providers.PendingMembershipContract;
import org.dmfs.contacts.providers.PendingMembershipContract.PendingMemberships;
import org.dmfs.dav.CardDav;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.vcardadapter.VCardAdapter;
import org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsManagerTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private Account mAccount;


	@Before
	public void setUp() throws Exception
	{
		// No server is started here. Only the round-trip test needs one, and it starts and stops
		// it itself.
		SyncFixture.setUpPhone(mContext);
		mAccount = SyncFixture.account(mContext);
	}


	@Test
	public void contactWrittenByEditorReadsBackAsTheSameEntities() throws Exception
	{
		SyncFixture.startRadicale();
		List<SyncEntity> remote;
		VCardAdapter card;
		// The finally block stops the server even when creating or reading the card fails. All
		// entities are read before that, so the rest of the test needs no server.
		try
		{
			CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
			dav.createResource("rt.vcf", SyncFixture.vcard("UID:rt-1", "FN:Dr. Anna Maria Schmidt", "N:Schmidt;Anna;Maria;Dr.;PhD", "X-PHONETIC-FIRST-NAME:Ana",
				"X-PHONETIC-MIDDLE-NAME:Mari", "X-PHONETIC-LAST-NAME:Shmit", "NICKNAME:Annie", "NICKNAME:Nan", "EMAIL;TYPE=INTERNET,HOME:anna@home.example",
				"EMAIL;TYPE=INTERNET,WORK:anna@work.example", "TEL;TYPE=CELL:+49 170 1", "TEL;TYPE=WORK,VOICE:+49 30 2", "TEL;TYPE=HOME,FAX:+49 30 3",
				"ADR;TYPE=HOME:;;Street 1;Berlin;;10115;Germany", "ADR;TYPE=WORK:;;Work Street 2;Hamburg;;20095;Germany", "ORG:ACME;Research",
				"TITLE:Chief", "ROLE:Engineer", "URL;TYPE=WORK:http://acme.example", "URL;TYPE=HOME:http://anna.example", "NOTE:line one\\nline two",
				"X-ANNIVERSARY:2005-06-01", "X-AIM:anna.aim", "X-JABBER:anna@jabber.example", "item1.X-ABRELATEDNAMES:Peter",
				"item1.X-ABLABEL:_$!<Spouse>!$_", "item2.X-ABRELATEDNAMES:Eva", "item2.X-ABLABEL:_$!<Mother>!$_", "CATEGORIES:Friends,Work",
				"PHOTO;ENCODING=b;TYPE=JPEG:AQIDBAUGBwgJ"));
			card = new VCardAdapter(dav, dav.makeUrl("rt.vcf"), null, 5);
			// Copied into a list so the later loop and size check work on the entities as they
			// were read from the server.
			remote = new ArrayList<SyncEntity>(java.util.Arrays.asList(card.getEntities()));
		}
		finally
		{
			SyncFixture.stopRadicale();
		}

		ContactsManager cm = new ContactsManager(mContext, mAccount.name, mAccount.type);
		ContactsSource cs = new ContactsSource(cm, new GroupManager(mContext, mAccount.name, mAccount.type));
		// createEntity only stages the card. commitUpdates writes it to the provider.
		cs.createEntity(card);
		cs.commitUpdates();

		// New manager instances read the contact back from the provider, so the comparison checks
		// stored rows rather than objects kept in memory.
		ContactsSource reloaded = new ContactsSource(new ContactsManager(mContext, mAccount.name, mAccount.type), new GroupManager(mContext,
			mAccount.name, mAccount.type));
		SyncEntity[] contacts = reloaded.getEntities();
		assertEquals(1, contacts.length);
		Contact contact = (Contact) contacts[0];
		assertEquals(card.getSource(), contact.getSource());
		assertEquals("rt-1", contact.getUID());

		SyncEntity[] local = contact.getEntities();
		for (SyncEntity r : remote)
		{
			// Every remote entity must have a local counterpart that isInSync reports as equal.
			// The size check after the loop then rules out extra local entities.
			SyncEntity l = contact.getEntity(r);
			assertNotNull("no local " + r.getSource(), l);
			assertTrue("differs: " + r.getSource(), l.isInSync(r));
		}
		assertEquals(remote.size(), local.length);
		// all names share one row
		assertEquals(1, SyncFixture.column(mContext, Data.CONTENT_URI, Data._ID, Data.MIMETYPE + "=?", StructuredName.CONTENT_ITEM_TYPE).size());
	}


	@Test
	public void onlyAppleGroupsAreSyncedAsGroups() throws Exception
	{
		// a group the user made on the phone, and a group that came from a group vCard
		ContentValues values = new ContentValues();
		// This group has only an account and a title, with no sync data, as if made in a contacts
		// app.
		values.put(Groups.ACCOUNT_NAME, mAccount.name);
		values.put(Groups.ACCOUNT_TYPE, mAccount.type);
		values.put(Groups.TITLE, "Family");
		mContext.getContentResolver().insert(Groups.CONTENT_URI, values);
		GroupManager gm = new GroupManager(mContext, mAccount.name, mAccount.type);
		// Created from a URL, ETag, UID and group type, as a group read from a group vCard would
		// be.
		gm.getGroupEditor().createGroup("http://127.0.0.1:5232/alice/contacts/g.vcf", "e1", "group-1", "apple");

		GroupManager.setGroupType(mContext.getContentResolver(), "categories", mAccount.type, mAccount.name);

		// After setGroupType, the plain phone group holds "categories" in SYNC3. It is then not
		// returned as a sync entity, so only the vCard group with its type remains.
		assertEquals(java.util.Arrays.asList("categories"), SyncFixture.column(mContext, Groups.CONTENT_URI, Groups.SYNC3, Groups.TITLE + "=?", "Family"));
		SyncEntity[] entities = new ContactsSource(new ContactsManager(mContext, mAccount.name, mAccount.type), gm).getEntities();
		assertEquals(1, entities.length);
		assertEquals("apple", ((Group) entities[0]).getGroupType());
	}


	@Test
	public void membershipWaitsUntilTheContactExists() throws Exception
	{
		GroupManager gm = new GroupManager(mContext, mAccount.name, mAccount.type);
		GroupEditor group = gm.getGroupEditor();
		group.createGroup("http://127.0.0.1:5232/alice/contacts/g.vcf", "e1", "group-1", "apple");
		// The member's UID matches no contact yet, so commitMembers can only queue the membership.
		// This leaves one pending row.
		group.addMember("member-1", "apple");
		gm.commitMembers();
		Uri pending = PendingMembershipContract.getUriProvider(mContext).getUri(PendingMemberships.CONTENT_URI_PATH);
		assertEquals(1, SyncFixture.column(mContext, pending, PendingMemberships.CONTACT_UID, null).size());

		ContactsManager cm = new ContactsManager(mContext, mAccount.name, mAccount.type);
		cm.getContactEditor().createContact("http://127.0.0.1:5232/alice/contacts/m.vcf", "e2", "member-1");
		// The contact is committed before the second commitMembers, which can now resolve the
		// queued UID.
		cm.commit();
		gm.commitMembers();

		// The pending table is empty again, and the membership row stores the member's UID in
		// SYNC4.
		assertEquals(0, SyncFixture.column(mContext, pending, PendingMemberships.CONTACT_UID, null).size());
		List<String> members = SyncFixture.column(mContext, Data.CONTENT_URI, Data.SYNC4, Data.MIMETYPE + "=?", GroupMembership.CONTENT_ITEM_TYPE);
		assertEquals(java.util.Arrays.asList("member-1"), members);
	}


	@Test
	public void rowsWithMissingValuesLoad() throws Exception
	{
		// a name row with a given name only
		MatrixCursor name = new MatrixCursor(new String[] { Data._ID, Data.MIMETYPE, StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME,
			StructuredName.FAMILY_NAME });
		// Only the given name is set, and the display name is expected to fall back to it.
		name.addRow(new Object[] { 1, StructuredName.CONTENT_ITEM_TYPE, null, "Ann", null });
		name.moveToFirst();
		assertEquals("Ann", new ContactDisplayName(name).getDisplayName());

		// an anniversary whose date can't be read, taken as a sync entity on both sides
		MatrixCursor event = new MatrixCursor(new String[] { Data._ID, Data.MIMETYPE, Event.TYPE, Event.START_DATE });
		// The start date "someday" can't be parsed. The copy has a null anniversary, and writing
		// it into a vCard reports false.
		event.addRow(new Object[] { 2, Event.CONTENT_ITEM_TYPE, Event.TYPE_ANNIVERSARY, "someday" });
		event.moveToFirst();
		ContactAnniversary unknown = new ContactAnniversary(event);
		assertNull(new ContactAnniversary(unknown).getAnniversary());
		assertFalse(new VCardANNIVERSARYEntity(unknown).commit(new VCard(0x1f)));
	}


	@Test
	public void syncedAnniversaryIsStoredAsItsDay() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is changed for the test and restored in the finally block, so
		// later tests run with the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try
		{
			// as in a new process on a phone in New York, before any anniversary was read from a row
			Field formatter = ContactAnniversary.class.getDeclaredField("sSimpleDateFormat");
			formatter.setAccessible(true);
			((SimpleDateFormat) formatter.get(null)).setTimeZone(TimeZone.getDefault());
			VCard.register();
			ContactsManager cm = new ContactsManager(mContext, mAccount.name, mAccount.type);
			ContactEditor editor = cm.getContactEditor();
			editor.createContact("http://127.0.0.1:5232/alice/contacts/a.vcf", "e1", "a-1");
			// The vCard value passes through VCardANNIVERSARYEntity and ContactAnniversary into
			// the editor. The stored START_DATE must then be the same calendar day as the vCard
			// value, with no shift from the zone offset.
			new ContactAnniversary(new VCardANNIVERSARYEntity(SyncFixture.vcard("X-ANNIVERSARY:2005-06-01").getFirstEntity("X-ANNIVERSARY"))).commit(editor);
			cm.commit();
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
		// Read after the default zone has been restored. The stored text alone shows whether the
		// day moved.
		assertEquals(java.util.Arrays.asList("2005-06-01"), SyncFixture.column(mContext, Data.CONTENT_URI, Event.START_DATE, Data.MIMETYPE + "=?",
			Event.CONTENT_ITEM_TYPE));
	}


	@Test
	public void groupTakesTheRemoteGroupsName() throws Exception
	{
		GroupManager gm = new GroupManager(mContext, mAccount.name, mAccount.type);
		GroupEditor local = gm.getGroupEditor();
		local.createGroup("http://127.0.0.1:5232/alice/contacts/g1.vcf", "e1", "group-1", "apple");
		// Two groups of the same type, the first titled Old and the second New.
		local.setTitle("Old");
		GroupEditor remote = gm.getGroupEditor();
		remote.createGroup("http://127.0.0.1:5232/alice/contacts/g2.vcf", "e2", "group-2", "apple");
		remote.setTitle("New");

		SyncEntity[] groups = new ContactsSource(new ContactsManager(mContext, mAccount.name, mAccount.type), gm).getEntities();
		// getEntities returns group-1 first, which this assert checks before it is used as the
		// target of the copy.
		assertEquals("group-1", ((Group) groups[0]).getUID());
		groups[0].copyFrom(groups[1]);
		((Group) groups[0]).commitUpdates();
		// The row found by SYNC2 = group-1 now has the copied title New, so the copy changes the
		// title but keeps the UID in SYNC2.
		assertEquals(java.util.Arrays.asList("New"), SyncFixture.column(mContext, Groups.CONTENT_URI, Groups.TITLE, Groups.SYNC2 + "=?", "group-1"));
	}
}
