package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dmfs.SyncFixture;
import org.dmfs.carddav.photosync.PhotoSyncService;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncAdapterTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private Account mAccount;
	private HttpServer mPhotoServer;
	private String mPhotoUrl;


	@Before
	public void setUp() throws Exception
	{
		SyncFixture.startRadicale();
		SyncFixture.setUpPhone(mContext);
		mAccount = SyncFixture.addAccount(mContext);

		// a 40x20 picture
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] photo = png.toByteArray();
		mPhotoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mPhotoServer.createContext("/photo.png", exchange -> {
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
		mPhotoServer.stop(0);
		SyncFixture.stopRadicale();
	}


	private void sync()
	{
		new SyncAdapter(mContext, true).onPerformSync(mAccount, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
	}


	/**
	 * Returns FN → TEL of all vCards on the server.
	 */
	private Map<String, String> serverCards() throws Exception
	{
		CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
		dav.getAddressbookInfo();
		dav.loadResourceUpdates(null);
		Map<String, String> result = new HashMap<String, String>();
		for (Iterator<String> it = dav.getNewResourcesIterator(); it.hasNext();)
		{
			VCard card = dav.receiveVCard(it.next());
			TextEntity tel = (TextEntity) card.getFirstEntity("TEL");
			result.put(((TextEntity) card.getFirstEntity("FN")).getData(), tel == null ? null : tel.getData());
		}
		return result;
	}


	private java.util.List<String> phoneNames()
	{
		return SyncFixture.column(mContext, Data.CONTENT_URI, StructuredName.DISPLAY_NAME, Data.MIMETYPE + "=?", StructuredName.CONTENT_ITEM_TYPE);
	}


	@Test
	public void syncsBothWaysAndLoadsPhotos() throws Exception
	{
		CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
		dav.createResource("s1.vcf", SyncFixture.vcard("UID:s1", "FN:Server One", "N:One;Server;;;", "TEL;TYPE=CELL:111", "PHOTO;VALUE=uri:" + mPhotoUrl));
		dav.createResource("s2.vcf", SyncFixture.vcard("UID:s2", "FN:Server Two", "N:Two;Server;;;"));

		// a contact the user adds on the phone
		ContentValues values = new ContentValues();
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
		long phoneRow = ContentUris.parseId(mContext.getContentResolver().insert(Data.CONTENT_URI, values));

		sync();

		assertEquals(3, phoneNames().size());
		assertTrue(phoneNames().containsAll(java.util.Arrays.asList("Server One", "Server Two", "Phone Person")));
		Map<String, String> cards = serverCards();
		assertEquals(3, cards.size());
		assertEquals("999", cards.get("Phone Person"));
		assertEquals(java.util.Arrays.asList("0"), SyncFixture.column(mContext, RawContacts.CONTENT_URI, RawContacts.DIRTY, RawContacts._ID + "=?",
			Long.toString(local)));

		// the sync asked for the photo service, which loads the photo into the contact
		Intent photoSync = Shadows.shadowOf((Application) mContext).getNextStartedService();
		assertEquals(PhotoSyncService.class.getName(), photoSync.getComponent().getClassName());
		Robolectric.buildService(PhotoSyncService.class, photoSync).create().startCommand(0, 1);
		for (int i = 0; i < 100 && !SyncFixture.column(mContext, Data.CONTENT_URI, Data.SYNC3, Data.MIMETYPE + "=?", Photo.CONTENT_ITEM_TYPE).equals(
			java.util.Arrays.asList("0")); i++)
		{
			Thread.sleep(100);
		}
		android.database.Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data.MIMETYPE + "=?",
			new String[] { Photo.CONTENT_ITEM_TYPE }, null);
		c.moveToFirst();
		byte[] stored = c.getBlob(0);
		c.close();
		assertNotNull(stored);
		Bitmap square = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(20, square.getWidth());
		assertEquals(20, square.getHeight());

		// the user changes the number, on the server s1 changes and s2 is removed
		values = new ContentValues();
		values.put(Phone.NUMBER, "555");
		mContext.getContentResolver().update(ContentUris.withAppendedId(Data.CONTENT_URI, phoneRow), values, null, null);
		dav.deleteResource(dav.makeUrl("s2.vcf"));
		dav.loadResourceUpdates(null);
		dav.updateResource(dav.makeUrl("s1.vcf"), dav.getETag(dav.makeUrl("s1.vcf")), SyncFixture.vcard("UID:s1", "FN:Server One", "N:One;Server;;;",
			"TEL;TYPE=CELL:222", "PHOTO;VALUE=uri:" + mPhotoUrl));

		sync();

		assertEquals("555", serverCards().get("Phone Person"));
		assertEquals(2, phoneNames().size());
		assertTrue(phoneNames().containsAll(java.util.Arrays.asList("Server One", "Phone Person")));
		assertTrue(SyncFixture.column(mContext, Data.CONTENT_URI, Phone.NUMBER, Data.MIMETYPE + "=?", Phone.CONTENT_ITEM_TYPE).contains("222"));
	}
}
