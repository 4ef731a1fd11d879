/*
 * Runs the CardDAV sync adapter end to end under Robolectric against the local server and the
 * contacts provider. Each test gets a fresh server, the phone set-up, the sync account, and a
 * small HTTP server that serves a red PNG for PHOTO URIs. The end-to-end tests seed both sides,
 * call SyncAdapter.onPerformSync directly and then inspect the server and the provider. The photo
 * check also runs the PhotoSyncService that the sync started. The engine test drives Synchronator
 * directly with dynamic proxies that record every call, to see which operations it picks for given
 * feature bits and statuses.
 */
package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.SyncFixture;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.dav.CardDav;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DefaultConflictResolver;
import org.dmfs.sync.SyncSource;
import org.dmfs.sync.Synchronator;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.syncadapter.AbstractSyncAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Bitmap creation, PNG compression and decoding work on real pixel
 * data, which the photo size assertions rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncAdapterTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private Account mAccount;
	/**
	 * Serves the photo that the PHOTO URI of the server card points at. mPhotoUrl holds its
	 * address with the port picked at start-up.
	 */
	private HttpServer mPhotoServer;
	private String mPhotoUrl;


	@Before
	public void setUp() throws Exception
	{
		// The server starts first, then the provider and engine statics, then the account. All
		// three must be in place before sync() runs.
		SyncFixture.startRadicale();
		SyncFixture.setUpPhone(mContext);
		mAccount = SyncFixture.addAccount(mContext);

		// a 40x20 picture
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] photo = png.toByteArray();
		// Port 0 lets the system choose a free port, and the real port is read back when building
		// mPhotoUrl.
		mPhotoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mPhotoServer.createContext("/photo.png", exchange -> {
			// Every request to the path gets status 200, the full PNG and an exact content length,
			// whatever the method.
			exchange.sendResponseHeaders(200, photo.length);
			OutputStream out = exchange.getResponseBody();
			out.write(photo);
			out.close();
		});
		mPhotoServer.start();
		mPhotoUrl = "http://127.0.0.1:" + mPhotoServer.getAddress().getPort() + "/photo.png";
	}


	@After
	public void tearDown() throws Exception
	{
		// stop(0) closes the photo server without waiting for open exchanges. The CardDAV server
		// is then stopped and waited for.
		mPhotoServer.stop(0);
		SyncFixture.stopRadicale();
	}


	private void sync()
	{
		// A new adapter runs each sync with no provider client. The SyncResult is dropped, so
		// problems only show through the later assertions.
		new SyncAdapter(mContext, true).onPerformSync(mAccount, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
	}


	/**
	 * Returns FN → TEL of all vCards on the server.
	 */
	private Map<String, String> serverCards() throws Exception
	{
		// A fresh client first reads the address book info and loads resource updates. Only then
		// does the iterator list the cards on the server.
		CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
		dav.getAddressbookInfo();
		dav.loadResourceUpdates(null);
		Map<String, String> result = new HashMap<String, String>();
		for (Iterator<String> it = dav.getNewResourcesIterator(); it.hasNext();)
		{
			VCard card = dav.receiveVCard(it.next());
			TextEntity tel = (TextEntity) card.getFirstEntity("TEL");
			// Keys are FN values, so two cards with the same FN collapse into one entry. A card
			// without TEL maps to null.
			result.put(((TextEntity) card.getFirstEntity("FN")).getData(), tel == null ? null : tel.getData());
		}
		return result;
	}


	private java.util.List<String> phoneNames()
	{
		// Counts the StructuredName rows of all raw contacts, one per contact that has a name row,
		// whatever account they belong to.
		return SyncFixture.column(mContext, Data.CONTENT_URI, StructuredName.DISPLAY_NAME, Data.MIMETYPE + "=?", StructuredName.CONTENT_ITEM_TYPE);
	}


	@Test
	public void syncsBothWaysAndLoadsPhotos() throws Exception
	{
		CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
		// s1 carries a number and a PHOTO URI on the local photo server. s2 has only a name.
		dav.createResource("s1.vcf", SyncFixture.vcard("UID:s1", "FN:Server One", "N:One;Server;;;", "TEL;TYPE=CELL:111", "PHOTO;VALUE=uri:" + mPhotoUrl));
		dav.createResource("s2.vcf", SyncFixture.vcard("UID:s2", "FN:Server Two", "N:Two;Server;;;"));

		// a contact the user adds on the phone
		ContentValues values = new ContentValues();
		// The raw contact is inserted without the sync adapter query parameter, as an app editing
		// contacts would do. After the sync, its DIRTY column is expected to read 0.
		values.put(RawContacts.ACCOUNT_NAME, mAccount.name);
		values.put(RawContacts.ACCOUNT_TYPE, mAccount.type);
		long local = ContentUris.parseId(mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, local);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, "Phone Person");
		values.put(StructuredName.GIVEN_NAME, "Phone");
		values.put(StructuredName.FAMILY_NAME, "Person");
		mContext.getContentResolver().insert(Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, local);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, "999");
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		// The id of the phone row is kept so the number can be changed in the second round.
		long phoneRow = ContentUris.parseId(mContext.getContentResolver().insert(Data.CONTENT_URI, values));

		sync();

		// Three names means both server cards reached the phone and the phone contact remained.
		assertEquals(3, phoneNames().size());
		assertTrue(phoneNames().containsAll(java.util.Arrays.asList("Server One", "Server Two", "Phone Person")));
		Map<String, String> cards = serverCards();
		// Three cards on the server means the phone contact was uploaded, with its number 999.
		assertEquals(3, cards.size());
		assertEquals("999", cards.get("Phone Person"));
		assertEquals(java.util.Arrays.asList("0"), SyncFixture.column(mContext, RawContacts.CONTENT_URI, RawContacts.DIRTY, RawContacts._ID + "=?",
			Long.toString(local)));

		// the sync asked for the photo service, which loads the photo into the contact
		Intent photoSync = Shadows.shadowOf((Application) mContext).getNextStartedService();
		assertEquals(PhotoSyncService.class.getName(), photoSync.getComponent().getClassName());
		PhotoSyncService service = Robolectric.buildService(PhotoSyncService.class, photoSync).create().startCommand(0, 1).get();
		// Polls up to 100 times at 100 ms, about 10 seconds. It stops early once the photo row's
		// SYNC3 column is exactly the single value "0" and the service has stopped itself.
		for (int i = 0; i < 100 && (!SyncFixture.column(mContext, Data.CONTENT_URI, Data.SYNC3, Data.MIMETYPE + "=?", Photo.CONTENT_ITEM_TYPE).equals(
			java.util.Arrays.asList("0")) || !Shadows.shadowOf(service).isStoppedBySelf()); i++)
		{
			Thread.sleep(100);
		}
		// the service stops itself when it is done
		assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
		// Reads the photo blob of the first photo data row. Only the s1 card carries a photo.
		android.database.Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data.MIMETYPE + "=?",
			new String[] { Photo.CONTENT_ITEM_TYPE }, null);
		c.moveToFirst();
		byte[] stored = c.getBlob(0);
		c.close();
		assertNotNull(stored);
		Bitmap square = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// The 40 by 20 source picture comes back as 20 by 20.
		assertEquals(20, square.getWidth());
		assertEquals(20, square.getHeight());

		// the user changes the number, on the server s1 changes and s2 is removed
		values = new ContentValues();
		values.put(Phone.NUMBER, "555");
		mContext.getContentResolver().update(ContentUris.withAppendedId(Data.CONTENT_URI, phoneRow), values, null, null);
		// The delete on the server is followed by a reload of the resource list before s1's ETag
		// is read. The update is sent with that ETag.
		dav.deleteResource(dav.makeUrl("s2.vcf"));
		dav.loadResourceUpdates(null);
		dav.updateResource(dav.makeUrl("s1.vcf"), dav.getETag(dav.makeUrl("s1.vcf")), SyncFixture.vcard("UID:s1", "FN:Server One", "N:One;Server;;;",
			"TEL;TYPE=CELL:222", "PHOTO;VALUE=uri:" + mPhotoUrl));

		sync();

		// After the second sync, the local change (555) is on the server, the deleted s2 is gone
		// from the phone, and s1's new number 222 is on the phone.
		assertEquals("555", serverCards().get("Phone Person"));
		assertEquals(2, phoneNames().size());
		assertTrue(phoneNames().containsAll(java.util.Arrays.asList("Server One", "Phone Person")));
		assertTrue(SyncFixture.column(mContext, Data.CONTENT_URI, Phone.NUMBER, Data.MIMETYPE + "=?", Phone.CONTENT_ITEM_TYPE).contains("222"));
	}


	@Test
	public void fullSyncCoversEveryChunk() throws Exception
	{
		CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
		for (String uid : new String[] { "f1", "f2", "f3" })
		{
			// Three cards, f1 to f3. The first sync brings all three to the phone.
			dav.createResource(uid + ".vcf", SyncFixture.vcard("UID:" + uid, "FN:Full " + uid, "N:" + uid + ";Full;;;"));
		}
		sync();

		// the phone loses the account's contacts, the user asks for a full sync, made in chunks of two
		mContext.getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.build(), null, null);
		AccountManager.get(mContext).setUserData(mAccount, "FULLSYNC", "true");
		Bundle extras = new Bundle();
		// The same extras go to both runs. The asserts show the first run restores two cards and
		// the second run the third.
		extras.putInt(AbstractSyncAdapter.EXTRA_REDUCE_SYNC_SET, 500);
		new SyncAdapter(mContext, true).onPerformSync(mAccount, extras, ContactsContract.AUTHORITY, null, new SyncResult());
		assertEquals(2, phoneNames().size());
		new SyncAdapter(mContext, true).onPerformSync(mAccount, extras, ContactsContract.AUTHORITY, null, new SyncResult());
		assertEquals(3, phoneNames().size());
	}


	/**
	 * A stand-in of a sync interface: has...Features answers from the feature bits, other methods from the name/value pairs (an exception is thrown),
	 * else with null, 0 or false. Each call's name goes to calls.
	 */
	private static <T> T fake(Class<T> type, int features, List<String> calls, Object... answers)
	{
		// Answers come as name/value pairs. A later pair with the same method name replaces an
		// earlier one.
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < answers.length; i += 2)
		{
			map.put(answers[i], answers[i + 1]);
		}
		// Every proxy shares the caller's calls list, so one list records the calls of all the
		// fakes in one run.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			calls.add(method.getName());
			// A method whose name starts with "has" treats its first argument as a bit mask. It
			// answers true only when all those bits are in features. For example, with features 3,
			// asking for 1 gives 1 & 3 == 1, true, while asking for 16 gives 0, false.
			Object answer = method.getName().startsWith("has") ? ((Integer) args[0] & features) == (Integer) args[0] : map.get(method.getName());
			if (answer instanceof Exception)
			{
				// A checked exception reaches the caller unchanged only if the interface method
				// declares it. Otherwise the proxy wraps it in UndeclaredThrowableException.
				throw (Exception) answer;
			}
			// A missing answer for a primitive return type can't be null, so int methods get 0 and
			// any other primitive gets false. Object return types get null.
			return answer != null || !method.getReturnType().isPrimitive() ? answer : method.getReturnType() == int.class ? (Object) 0 : false;
		}));
	}


	/**
	 * Syncs two sources of at most one entity each (status 0: none), entities have entity features 1 and 2 and no tags. Returns the calls made.
	 */
	private static List<String> synchronate(int sourceFeatures, int sourceStatus, int destFeatures, int destStatus) throws Exception
	{
		List<String> calls = new ArrayList<String>();
		// A status of 0 gives an empty source. Otherwise it gives one entity with features 3, the
		// given status and source "a". The destination is built the same way, so a single entity
		// on each side shares the same source.
		SyncEntity[] source = sourceStatus == 0 ? new SyncEntity[0] : new SyncEntity[] { fake(SyncEntity.class, 3, calls, "getStatus", sourceStatus,
			"getSource", "a") };
		SyncEntity[] dest = destStatus == 0 ? new SyncEntity[0] : new SyncEntity[] { fake(SyncEntity.class, 3, calls, "getStatus", destStatus,
			"getSource", "a") };
		// Both SyncSource fakes return their arrays from getEntities. The sync runs with
		// DefaultConflictResolver(1), and every call on the sources and entities lands in calls.
		new Synchronator(fake(SyncSource.class, sourceFeatures, calls, "getEntities", source), fake(SyncSource.class, destFeatures, calls, "getEntities",
			dest)).performSync(new DefaultConflictResolver(1), 0);
		return calls;
	}


	@Test
	public void engineResolvesUnknownStatesAndMissingTags() throws Exception
	{
		// an entity of unknown status only on the destination, the source can create it
		assertTrue(synchronate(1 | 2, 0, 1 | 2, 5).contains("createEntity"));
		// no entity tags yet: source status unknown, destination status unknown, both updated with a comparing destination
		assertTrue(synchronate(1, 5, 1, 3).contains("copyFrom"));
		assertTrue(synchronate(1, 3, 1, 5).contains("copyFrom"));
		// The destination offers features 1 | 16 = 17, while the source offers only 1. Both
		// entities have status 3.
		assertTrue(synchronate(1, 3, 1 | 16, 3).contains("copyFrom"));

		// a failed commit is passed on
		List<String> calls = new ArrayList<String>();
		try
		{
			// Only the first source fails, throwing an IOException on commitUpdates. The
			// destination fake answers every call with defaults.
			new Synchronator(fake(SyncSource.class, 1, calls, "commitUpdates", new IOException("disk full")), fake(SyncSource.class, 1, calls))
				.commitUpdates();
			fail("a failed commit passed as done");
		}
		catch (IOException e)
		{
			// expected
		}
	}
}
