/*
 * Runs the app's contact sync end to end under Robolectric. setUp starts the app server, a
 * radicale CardDAV server through SyncFixture and the phone's contacts setup, and tearDown stops
 * both servers. Tests check the account created after login and its syncable state, a two-way
 * sync, an auth failure, and the boot alarm and CardDAV broadcast that request syncs. The sync
 * helper binds ContactSyncService's ISyncAdapter as the sync manager would, starts the sync as the
 * system uid and waits for onFinished. Native graphics mode lets BitmapFactory decode the synced
 * photo.
 */
package com.evvania.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.evvania.android.AppTestSupport;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.MeResponse;
import com.evvania.server.StandInServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.SyncFixture;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.dav.CardDav;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's address-book sync as the phone runs it: the account set up at start, the sync adapter bound by the sync manager
 * against radicale, the photo service, and the alarms and broadcasts that request syncs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressBookSyncTest {

	/**
	 * Carol's photo on the app server. It goes into her vCard as a PHOTO uri, so the photo service
	 * fetches it from there.
	 */
	private static final String PHOTO_URL = "http://127.0.0.1:8765/v0/photos/ph-carol";

	/**
	 * The Robolectric application whose context serves the account manager, content resolver and
	 * package manager calls below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(); // the contacts provider is registered by setUpPhone
		SyncFixture.startRadicale();
		SyncFixture.setUpPhone(app);
	}

	@After
	public void tearDown() throws Exception {
		SyncFixture.stopRadicale();
		server.stop();
	}

	/** At start with a token the app fetches its sync password, creates its account and, once welcomed, checks and syncs. */
	@Test
	public void accountIsSetUpAfterLogin() throws Exception {
		// the host accepts the app's accounts only from the authenticator of their type
		List<ResolveInfo> authenticators = app.getPackageManager().queryIntentServices(
				new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName()), android.content.pm.PackageManager.GET_META_DATA);
		// Exactly one authenticator service must be declared in this package, and its metadata is
		// read next.
		assertEquals(1, authenticators.size());
		XmlResourceParser xml = authenticators.get(0).serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.accounts.AccountAuthenticator");
		// Skips the start of the document and anything else up to the first start tag, the
		// authenticator element, whose attributes are read next.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		// getAttributeResourceValue returns the resource id of accountType, or 0 if it is missing,
		// in which case getString throws. The declared type must match sync_account_type.
		assertEquals(app.getString(R.string.sync_account_type),
				app.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));

		// alice signs in: the app stores GET me's user
		MeResponse.User user = new MeResponse.User();
		user.setLogin("alice");
		user.setAccessToken("alice-token");
		user.setValid(true);
		user.setReady(true);
		user.setSuggestedLoginAndEmail(new MeResponse.SuggestedLoginAndEmail());
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		// After handleUserResponse and settle, the sync account must exist with alice's sync
		// password already fetched.
		prefs.handleUserResponse(user);
		AppTestSupport.settle();

		Account account = SyncHelper.findSyncAccount(app);
		assertNotNull(account);
		AccountManager am = AccountManager.get(app);
		// The stored password is a serialised UserCredentialsSecret; it is parsed back to read the
		// plain password.
		assertEquals("alice-sync", new UserCredentialsSecret(am.getPassword(account)).getPassword());
		// address_book_url and URL both hold the radicale address from SyncFixture, and USER holds
		// the login.
		assertEquals(SyncFixture.URL, am.getUserData(account, "address_book_url"));
		assertEquals(SyncFixture.URL, am.getUserData(account, "URL"));
		assertEquals("alice", am.getUserData(account, "USER"));
		// CardDAV is not enabled yet: the account does not sync
		assertEquals(0, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));

		// Turning sync on sets automatic sync and marks the account syncable (1) for the contacts
		// authority.
		SyncHelper.toggleAndroidAccountSync(true);
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));

		// the welcome done, the credentials are checked and a sync is requested
		prefs.setKeyReadyWelcomed(true);
		// The status object is fetched once and read on every pass, so the loop relies on the
		// shadow updating it in place.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
		// The request comes from work the test cannot wait on directly. Each pass idles the main
		// looper and sleeps 50 ms, for at most 100 passes, about five seconds.
		for (int i = 0; i < 100 && status.syncRequests == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(1, status.syncRequests);
		// The single request carries EXTRA_CARDDAV_READY, and the prefs record that CardDAV is
		// ready.
		assertTrue(status.syncExtras.getBoolean(ContactSyncAdapter.EXTRA_CARDDAV_READY));
		assertTrue(prefs.isCarddavReady());
	}

	/** A user welcomed before the first login gets the credentials checked and a sync once the account is made. */
	@Test
	public void welcomedUserSyncsAtFirstLogin() throws Exception {
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		// Welcomed is set before sign-in, the reverse of the test above, so the sync must come
		// from the account being created and not from the welcome flag changing.
		prefs.setKeyReadyWelcomed(true);
		AppTestSupport.signIn("alice", "alice-token");
		prefs.setKeyIsCarddavEnabled(true);
		AppTestSupport.settle();
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(SyncHelper.findSyncAccount(app), ContactsContract.AUTHORITY);
		for (int i = 0; i < 100 && status.syncRequests == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(1, status.syncRequests);
	}

	/** Server vCards land on the phone, phone changes reach the server (the phone wins a conflict), server deletions and photos reach the phone. */
	@Test
	public void syncManagerSyncsBothWays() throws Exception {
		// addAccount makes an account for radicale, and dav opens the same address book with
		// SyncFixture.PASSWORD.
		Account account = SyncFixture.addAccount(app);
		CardDav dav = SyncFixture.dav(app, SyncFixture.PASSWORD);
		// Carol has two phones, an e-mail, an organisation, a home address and a photo uri, which
		// covers every data kind checked after the first sync.
		dav.createResource("carol.vcf", SyncFixture.vcard("UID:carol", "FN:Carol Chen", "N:Chen;Carol;;;", "TEL;TYPE=CELL:111", "TEL;TYPE=WORK:112",
				"EMAIL;TYPE=INTERNET,WORK:carol@example.com", "ORG:Chen Co", "ADR;TYPE=HOME:;;1 Main St;Springfield;;12345;USA", "PHOTO;VALUE=uri:" + PHOTO_URL));
		dav.createResource("dan.vcf", SyncFixture.vcard("UID:dan", "FN:Dan Dorsey", "N:Dorsey;Dan;;;", "EMAIL;TYPE=INTERNET,HOME:dan@example.com"));
		dav.createResource("hank.vcf", SyncFixture.vcard("UID:hank", "FN:Hank Hill", "N:Hill;Hank;;;", "TEL;TYPE=HOME:333"));
		// Ivy exists only on the phone, written as the contacts app would write her, so the first
		// sync must upload her.
		long ivy = insertRawContact(account);
		insertData(ivy, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ivy Ito", StructuredName.GIVEN_NAME, "Ivy", StructuredName.FAMILY_NAME, "Ito");
		insertData(ivy, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "444", Phone.TYPE, Integer.toString(Phone.TYPE_MOBILE));

		// The first sync pulls three server cards and pushes Ivy. Zero auth exceptions shows that
		// the password was accepted.
		assertEquals(0, sync(account).stats.numAuthExceptions);

		long carol = rawContactOf("Carol Chen");
		// Phone rows come back in no fixed order, so the list is sorted before comparing.
		assertEquals(Arrays.asList("111", "112"), sorted(data(carol, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER)));
		assertEquals(Arrays.asList("carol@example.com"), data(carol, Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
		assertEquals(Arrays.asList("Chen Co"), data(carol, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
		assertEquals(Arrays.asList("Springfield"), data(carol, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY));
		assertEquals(Arrays.asList("dan@example.com"), data(rawContactOf("Dan Dorsey"), Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
		assertEquals(Arrays.asList("333"), data(rawContactOf("Hank Hill"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		assertTrue(serverCards().get("Ivy Ito").contains("444"));

		// the sync asked the photo service, which puts the photo into Carol's contact
		Intent photoSync = shadowOf(app).getNextStartedService();
		assertEquals(PhotoSyncService.class.getName(), photoSync.getComponent().getClassName());
		// The photo lands some time after startCommand, so the loop polls up to 100 times at 100
		// ms, about ten seconds, until the photo row's SYNC3 column reads 0.
		Robolectric.buildService(PhotoSyncService.class, photoSync).create().startCommand(0, 1);
		for (int i = 0; i < 100 && !data(carol, Photo.CONTENT_ITEM_TYPE, Data.SYNC3).equals(Arrays.asList("0")); i++) {
			Thread.sleep(100);
		}
		android.database.Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO },
				Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", new String[] { Long.toString(carol), Photo.CONTENT_ITEM_TYPE }, null);
		assertTrue(c.moveToFirst());
		byte[] photo = c.getBlob(0);
		c.close();
		// Decoding relies on native graphics mode; the check is that the image is square, not a
		// particular size.
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(bitmap.getWidth(), bitmap.getHeight());

		// the user edits Carol's mobile number and Dan's e-mail; on the server Dan's e-mail changes too and Hank is deleted
		updateData(carol, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", "555");
		updateData(rawContactOf("Dan Dorsey"), Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "dan@example.com", "dan@phone.example.com");
		// loadResourceUpdates runs before dan.vcf's current ETag is read for the update. Dan's
		// e-mail is now changed on both sides, which makes a conflict.
		dav.loadResourceUpdates(null);
		dav.updateResource(dav.makeUrl("dan.vcf"), dav.getETag(dav.makeUrl("dan.vcf")),
				SyncFixture.vcard("UID:dan", "FN:Dan Dorsey", "N:Dorsey;Dan;;;", "EMAIL;TYPE=INTERNET,HOME:dan@server.example.com"));
		dav.deleteResource(dav.makeUrl("hank.vcf"));

		// This sync's result is not checked; only the state on both sides afterwards.
		sync(account);

		Map<String, String> cards = serverCards();
		assertTrue(cards.get("Carol Chen").contains("555"));
		// The phone's value for Dan's e-mail wins on the server and also stays on the phone.
		assertTrue(cards.get("Dan Dorsey").contains("dan@phone.example.com"));
		assertEquals(Arrays.asList("dan@phone.example.com"), data(rawContactOf("Dan Dorsey"), Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
		// Hank, deleted on the server, is gone from the server's cards, and by the name list below
		// from the phone too.
		assertFalse(cards.containsKey("Hank Hill"));
		assertEquals(Arrays.asList("Carol Chen", "Dan Dorsey", "Ivy Ito"), sorted(SyncFixture.column(app, Data.CONTENT_URI, StructuredName.DISPLAY_NAME,
				Data.MIMETYPE + "=?", StructuredName.CONTENT_ITEM_TYPE)));
	}

	/** A password the server refuses is reported to the sync manager as an auth error. */
	@Test
	public void wrongPasswordIsAnAuthError() throws Exception {
		Account account = SyncFixture.addAccount(app);
		// The password is stored in the same UserCredentialsSecret form the sync reads back, here
		// holding one the server refuses.
		AccountManager.get(app).setPassword(account, new UserCredentialsSecret(app, SyncFixture.USER, "wrong", null).toString());

		// The sync still ends through onFinished, and the refusal shows as one auth exception in
		// its stats.
		assertEquals(1, sync(account).stats.numAuthExceptions);
	}

	/** Boot schedules the auto-sync whose alarm requests a sync; the CardDAV broadcast requests one through the sync service. */
	@Test
	public void bootAndCarddavBroadcastRequestSyncs() throws Exception {
		Account account = SyncFixture.addAccount(app);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

		// The boot broadcast is handled on the main looper, so the looper is idled before the
		// alarm is read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm's PendingIntent targets AutoSyncBroadcastReceiver and repeats every 86400000
		// ms, which is one day.
		assertEquals(AutoSyncBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(86400000L, alarm.interval);

		// Firing the alarm by hand delivers its intent to the receiver, which requests one sync
		// with REQUESTAUTOSYNC set.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
		assertEquals(1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean("REQUESTAUTOSYNC"));

		// Enabling CardDAV starts ContactSyncService, which the test then builds and runs itself.
		// The same status object then counts a second request, this time carrying
		// EXTRA_IS_CARDDAV_ENABLED.
		EvvaniaApplication.getPrefsHelper().setKeyIsCarddavEnabled(true);
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ContactSyncService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(ContactSyncService.class, service).create().startCommand(0, 1);
		assertEquals(2, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED));
	}

	/** A new scheduling of the daily alarm carries the CardDAV choice made since the last one. */
	@Test
	public void rescheduledAlarmCarriesTheNewCarddavChoice() {
		// The first scheduling runs with CardDAV off. The second, after enabling it, must carry
		// the new value, so the alarm does not keep the old extras.
		EvvaniaApplication.getInstance().scheduleSync();
		EvvaniaApplication.getPrefsHelper().setKeyIsCarddavEnabled(true);
		EvvaniaApplication.getInstance().scheduleSync();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		// getBooleanExtra defaults to false here, so a missing extra also fails the check.
		Intent sent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertTrue(sent.getBooleanExtra("com.evvania.android.prefs.isCarddavEnabled", false));
	}

	/** Clearing the stored sync statuses deletes them. */
	@Test
	public void clearedSyncStatusesAreGone() {
		SyncStatusPersistentStorage storage = new SyncStatusPersistentStorage(app);
		storage.putSyncStatus(new SyncStatus(7L, 1, 1, null));
		storage.clear();
		assertEquals(0, storage.getCount());
	}

	/** Runs a sync as the sync manager does: binds ContactSyncService and starts the sync on its ISyncAdapter. */
	private SyncResult sync(Account account) throws Exception {
		// Queries this package for the android.content.SyncAdapter action and checks that the
		// first match is ContactSyncService, so a manifest change fails here.
		Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
		assertEquals(ContactSyncService.class.getName(), app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);
		// onBind returns the adapter's binder, which asInterface wraps as an ISyncAdapter for
		// direct calls.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactSyncService.class, bind).create().get().onBind(bind));
		// The one-element array and the latch carry the callback's result back to the waiting test
		// thread.
		final SyncResult[] result = new SyncResult[1];
		final CountDownLatch done = new CountDownLatch(1);
		// the adapter takes sync requests from the system only
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		// startSync returns before the sync ends. onFinished counts the latch down, and the test
		// waits up to sixty seconds, failing if the callback never comes.
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult syncResult) {
				result[0] = syncResult;
				done.countDown();
			}
		}, ContactsContract.AUTHORITY, account, new Bundle());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		return result[0];
	}

	/** FN to the text of every vCard on the server. */
	private Map<String, String> serverCards() throws Exception {
		// Opens the address book with the fixture password, reads its info and loads its updates
		// before iterating. Each card is keyed by its first FN value, so two cards with the same
		// FN keep only the last one.
		CardDav dav = SyncFixture.dav(app, SyncFixture.PASSWORD);
		dav.getAddressbookInfo();
		dav.loadResourceUpdates(null);
		Map<String, String> cards = new HashMap<String, String>();
		for (Iterator<String> it = dav.getNewResourcesIterator(); it.hasNext();) {
			VCard card = dav.receiveVCard(it.next());
			cards.put(((TextEntity) card.getFirstEntity("FN")).getData(), card.toString());
		}
		return cards;
	}

	private long rawContactOf(String name) {
		// Finds the raw contact through its StructuredName row. get(0) throws if no name matches,
		// and the first match is taken if several do.
		return Long.parseLong(SyncFixture.column(app, Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + "=? and " + StructuredName.DISPLAY_NAME + "=?",
				StructuredName.CONTENT_ITEM_TYPE, name).get(0));
	}

	private List<String> data(long rawContact, String mimeType, String column) {
		// Returns that column from every Data row of the given kind for the raw contact, as
		// strings, in the provider's order.
		return SyncFixture.column(app, Data.CONTENT_URI, column, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", Long.toString(rawContact), mimeType);
	}

	private static List<String> sorted(List<String> list) {
		// Sorts the given list in place and returns it, so the list must be mutable.
		java.util.Collections.sort(list);
		return list;
	}

	/** The user's edits on the phone, as the contacts app writes them. */
	private long insertRawContact(Account account) {
		// Only the account name and type are set, which makes the raw contact belong to the sync
		// account.
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, account.name);
		values.put(RawContacts.ACCOUNT_TYPE, account.type);
		return ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
	}

	/**
	 * Takes column and value pairs; for example, Phone.NUMBER, 444, Phone.TYPE, then the mobile
	 * type gives two puts. An odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private void insertData(long rawContact, String mimeType, String... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContact);
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		app.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/**
	 * Matches on raw contact, kind and old value together, so only the intended row changes. The
	 * assertion fails unless exactly one row was updated.
	 */
	private void updateData(long rawContact, String mimeType, String column, String oldValue, String newValue) {
		ContentValues values = new ContentValues();
		values.put(column, newValue);
		assertEquals(1, app.getContentResolver().update(Data.CONTENT_URI, values,
				Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=? and " + column + "=?", new String[] { Long.toString(rawContact), mimeType, oldValue }));
	}
}
