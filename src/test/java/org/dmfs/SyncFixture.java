/*
 * Static helpers that the sync tests share. They start and stop a local CardDAV server through
 * shell scripts and prepare the Robolectric contacts provider and the sync engine's static
 * settings. They also register the sync account with the user data the adapter reads, and open an
 * authenticated CardDav client. Call startRadicale before any dav call, and call setUpPhone before
 * anything that touches GroupManager or DisplayPhotoLoader. stopRadicale depends on the pid file
 * that the start script writes. vcard builds parsed cards from raw lines, and column reads one
 * column of a provider query into a list.
 */
package org.dmfs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.evvania.android.R;
import com.evvania.host.ContactsProviderStandIn;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.IHttpClientAuthenticationHandlerFactory;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.Config;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.GroupManager;
import org.dmfs.dav.CardDav;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.vcard.VCard;
import org.robolectric.Robolectric;

/**
 * Shared set-up of the sync tests: radicale (alice's address book), the contacts provider stand-in, the sync account as SyncHelper.finishLogin creates it.
 */
public final class SyncFixture
{
	/**
	 * The same user and password go into the account secret in addAccount and into dav(). URL
	 * serves as the account's address book URL and as the CardDav base.
	 */
	public static final String USER = "alice";
	public static final String PASSWORD = "alice-sync";
	public static final String URL = "http://127.0.0.1:5232/alice/contacts/";


	private SyncFixture()
	{
	}


	private static void run(String... command) throws Exception
	{
		// The child process shares this process's stdin, stdout and stderr, so script output shows
		// up in the test log. waitFor blocks until the process exits.
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
		{
			// Any non-zero exit aborts the calling test or set-up with the full command line in
			// the message.
			throw new IllegalStateException("failed: " + String.join(" ", command));
		}
	}


	/**
	 * Starts radicale with an empty address book, as README says.
	 */
	public static void startRadicale() throws Exception
	{
		// run checks the script's exit status, so a failed start stops the test before any sync is
		// attempted.
		run("sh", "stubs/radicale/start.sh");
	}


	public static void stopRadicale() throws Exception
	{
		// The pid comes from the file left by the start script. trim drops the trailing newline so
		// the value can be passed straight to kill.
		String pid = new String(Files.readAllBytes(Paths.get("target/radicale/pid"))).trim();
		run("kill", pid);
		// kill only sends the signal. This loop polls with kill -0 every 0.1 s and returns once
		// the process is gone, so the next test's start can use the same port again.
		run("sh", "-c", "while kill -0 " + pid + " 2>/dev/null; do sleep 0.1; done");
	}


	/**
	 * Registers the contacts provider stand-in as the host would and sets up the sync engine's statics as the SyncAdapter does.
	 */
	public static void setUpPhone(Context context) throws Exception
	{
		// Registering under ContactsContract.AUTHORITY routes every content resolver call on
		// contacts URIs to ContactsProviderStandIn.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// The static sInstance field is set back to null through reflection before initInstance
		// runs, so each test's call starts from an empty field.
		Field instance = DisplayPhotoLoader.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		DisplayPhotoLoader.initInstance(context);
		Config.setConfig(context);
		// The chained assignment sets all three flags to true. These match the sync_im,
		// sync_relations and sync_phonetic_names user data written by addAccount, just as
		// GROUP_TYPE matches group_type.
		SyncAdapter.SYNC_IM = SyncAdapter.SYNC_PHONETIC_NAMES = SyncAdapter.SYNC_RELATIONS = true;
		SyncAdapter.GROUP_TYPE = "categories";
		// account(context) is called twice, but both calls build equal Account objects from the
		// same string resources.
		GroupManager.prepareInstance(context, account(context).name, account(context).type);
	}


	public static Account account(Context context)
	{
		// The Account is built fresh from string resources on each call and is not registered
		// here. Only addAccount adds it to the AccountManager.
		return new Account(context.getString(R.string.sync_account_name), context.getString(R.string.sync_account_type));
	}


	/**
	 * Adds the sync account with the user data that SyncHelper.finishLogin sets.
	 */
	public static Account addAccount(Context context)
	{
		Account account = account(context);
		Bundle data = new Bundle();
		// A flat array of key/value pairs: each even index is a key and the next index is its
		// value. It holds 14 pairs, so its length must stay even or keys[i + 1] overruns the
		// array. All values are strings because they are stored with putString.
		String[] keys = { "address_book_url", URL, "URL", URL, "USER", USER, "RO", "false", "SYNCINTERVAL", "86400000", "sync_im", "true", "sync_relations",
			"true", "socket_timeout", "120", "sync_phonetic_names", "true", "authtoken_type", "password:", "no_hostname_verification", "false",
			"group_type", "categories", "PREEMPTIVEAUTH", "true", "PERIODICSYNC", "true" };
		for (int i = 0; i < keys.length; i += 2)
		{
			data.putString(keys[i], keys[i + 1]);
		}
		// The stored password is the toString form of a UserCredentialsSecret built from USER and
		// PASSWORD. The bundle becomes the account's user data.
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, USER, PASSWORD, null).toString(), data);
		return account;
	}


	public static CardDav dav(Context context, String password) throws Exception
	{
		CardDav dav = new CardDav(URL);
		// The handler comes from the scheme registered under "password:", the same value
		// addAccount stores as authtoken_type. The password argument lets a caller authenticate
		// with credentials other than PASSWORD.
		@SuppressWarnings("unchecked")
		AuthenticationHandler<AbstractHttpClient> handler = ((IHttpClientAuthenticationHandlerFactory) AuthSchemeHandler.get(context, "password:")
			.getAuthenticationProvider(context, new UserCredentialsSecret(context, USER, password, null))).getHttpClientAuthenticationHandler(context);
		dav.authenticate(handler, true);
		// Write access is enabled before the client is returned, and the tests create, update and
		// delete resources through it.
		dav.enableWriteAccess();
		return dav;
	}


	public static VCard vcard(String... lines) throws Exception
	{
		// Each line is placed between the BEGIN and VERSION header and the END line, with CRLF
		// after every line. For example, vcard("UID:x", "FN:Y") yields
		// "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:x\r\nFN:Y\r\nEND:VCARD\r\n". That text is then parsed
		// as UTF-8.
		String text = "BEGIN:VCARD\r\nVERSION:3.0\r\n" + String.join("\r\n", lines) + "\r\nEND:VCARD\r\n";
		return (VCard) ProfileFactory.getProfileInstance(new UnfoldingLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 0x1f), 0x1f);
	}


	/**
	 * Returns the given column of all rows of a query.
	 */
	public static List<String> column(Context context, Uri uri, String column, String selection, String... args)
	{
		List<String> result = new ArrayList<String>();
		// The projection holds only the requested column, so getString(0) reads it. A query with
		// no rows gives an empty list, and values keep the cursor's row order.
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
		while (c.moveToNext())
		{
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}
}
