package org.dmfs.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.SyncFixture;
import org.dmfs.contacts.providers.PendingMembershipContract;
import org.dmfs.contacts.providers.PendingMembershipContract.PendingMemberships;
import org.dmfs.dav.CardDav;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.vcardadapter.VCardAdapter;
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
		SyncFixture.setUpPhone(mContext);
		mAccount = SyncFixture.account(mContext);
	}


	@Test
	public void contactWrittenByEditorReadsBackAsTheSameEntities() throws Exception
	{
		SyncFixture.startRadicale();
		List<SyncEntity> remote;
		VCardAdapter card;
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
			remote = new ArrayList<SyncEntity>(java.util.Arrays.asList(card.getEntities()));
		}
		finally
		{
			SyncFixture.stopRadicale();
		}

		ContactsManager cm = new ContactsManager(mContext, mAccount.name, mAccount.type);
		ContactsSource cs = new ContactsSource(cm, new GroupManager(mContext, mAccount.name, mAccount.type));
		cs.createEntity(card);
		cs.commitUpdates();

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
		values.put(Groups.ACCOUNT_NAME, mAccount.name);
		values.put(Groups.ACCOUNT_TYPE, mAccount.type);
		values.put(Groups.TITLE, "Family");
		mContext.getContentResolver().insert(Groups.CONTENT_URI, values);
		GroupManager gm = new GroupManager(mContext, mAccount.name, mAccount.type);
		gm.getGroupEditor().createGroup("http://127.0.0.1:5232/alice/contacts/g.vcf", "e1", "group-1", "apple");

		GroupManager.setGroupType(mContext.getContentResolver(), "categories", mAccount.type, mAccount.name);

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
		group.addMember("member-1", "apple");
		gm.commitMembers();
		Uri pending = PendingMembershipContract.getUriProvider(mContext).getUri(PendingMemberships.CONTENT_URI_PATH);
		assertEquals(1, SyncFixture.column(mContext, pending, PendingMemberships.CONTACT_UID, null).size());

		ContactsManager cm = new ContactsManager(mContext, mAccount.name, mAccount.type);
		cm.getContactEditor().createContact("http://127.0.0.1:5232/alice/contacts/m.vcf", "e2", "member-1");
		cm.commit();
		gm.commitMembers();

		assertEquals(0, SyncFixture.column(mContext, pending, PendingMemberships.CONTACT_UID, null).size());
		List<String> members = SyncFixture.column(mContext, Data.CONTENT_URI, Data.SYNC4, Data.MIMETYPE + "=?", GroupMembership.CONTENT_ITEM_TYPE);
		assertEquals(java.util.Arrays.asList("member-1"), members);
	}
}
