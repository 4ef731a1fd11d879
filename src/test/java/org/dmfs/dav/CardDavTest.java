/*
 * Runs CardDav against a server fixture that SyncFixture starts before each test and stops after
 * it. The main test keeps one CardDav instance through every step, so what it learned earlier
 * (sync token, etags, multiget results) carries into later calls, while a second instance changes
 * the server behind its back. The other two tests check that a wrong password is rejected and that
 * a redirect is followed again on every request.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dmfs.SyncFixture;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.utils.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardDavTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();


	@Before
	public void setUp() throws Exception
	{
		SyncFixture.startRadicale();
	}


	@After
	public void tearDown() throws Exception
	{
		SyncFixture.stopRadicale();
	}


	/**
	 * Drains the iterator into a set, because the order in which CardDav reports URLs is not
	 * asserted; duplicates collapse.
	 */
	private static Set<String> set(Iterator<String> it)
	{
		Set<String> result = new HashSet<String>();
		while (it.hasNext())
		{
			result.add(it.next());
		}
		return result;
	}


	/**
	 * Assumes every card it reads has an FN line that parses as a TextEntity.
	 */
	private static String fn(VCard vcard) throws Exception
	{
		return ((TextEntity) vcard.getFirstEntity("FN")).getData();
	}


	@Test
	public void readsListsUploadsFetchesSeesChangesAndDeletes() throws Exception
	{
		CardDav dav = SyncFixture.dav(mContext, SyncFixture.PASSWORD);
		dav.getAddressbookInfo();
		assertTrue(dav.supportsReport("sync-collection"));

		String etagA = dav.createResource("a.vcf", SyncFixture.vcard("UID:a", "FN:Anna", "N:A;Anna;;;"));
		dav.createResource("b.vcf", SyncFixture.vcard("UID:b", "FN:Ben", "N:B;Ben;;;"));
		String a = dav.makeUrl("a.vcf");
		String b = dav.makeUrl("b.vcf");

		// With a null token the whole collection is listed, so both fresh cards count as new.
		dav.loadResourceUpdates(null);
		assertEquals(new HashSet<String>(Arrays.asList(a, b)), set(dav.getNewResourcesIterator()));
		// createResource returns the etag with its quotes, while getETag keeps it unquoted, hence
		// the unquote before comparing.
		assertEquals(StringUtils.unquote(etagA), dav.getETag(a));
		String token = dav.getSyncToken();

		assertEquals("Anna", fn(dav.receiveVCard(a)));
		// a multiget result is served from the cache, even once the server copy is gone
		dav.multiget(Arrays.asList(b));
		// A separate CardDav instance deletes b, so the first instance's cached copy is left as it
		// was.
		SyncFixture.dav(mContext, SyncFixture.PASSWORD).deleteResource(b);
		assertEquals("Ben", fn(dav.receiveVCard(b)));

		dav.updateResource(a, dav.getETag(a), SyncFixture.vcard("UID:a", "FN:Anna Maria", "N:A;Anna;Maria;;"));
		dav.getAddressbookInfo();
		// Passing the token saved after the first listing reports only what changed since then:
		// the update of a and the removal of b by the other instance.
		dav.loadResourceUpdates(token);
		assertTrue(dav.reportsDiff());
		// a changed member comes with a propstat status only, which counts as new or changed
		Set<String> changed = set(dav.getNewResourcesIterator());
		changed.addAll(set(dav.getModifiedResourcesIterator()));
		assertEquals(new HashSet<String>(Arrays.asList(a)), changed);
		assertEquals(new HashSet<String>(Arrays.asList(b)), set(dav.getRemovedResourcesIterator()));
		assertEquals("Anna Maria", fn(dav.receiveVCard(a)));

		dav.deleteResource(a);
		dav.loadResourceUpdates(null);
		assertTrue(set(dav.getNewResourcesIterator()).isEmpty());
	}


	@Test(expected = UnauthorizedException.class)
	public void wrongPasswordIsUnauthorized() throws Exception
	{
		SyncFixture.dav(mContext, "wrong").getAddressbookInfo();
	}


	@Test
	public void eachRequestFollowsARedirectAfresh() throws Exception
	{
		// the address book has moved to radicale, which wants a password
		HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets a permanent redirect to the fixture's URL with no body (length -1).
		moved.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", SyncFixture.URL);
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		});
		moved.start();
		try
		{
			// The client is aimed at the port the OS picked for the redirecting server, so each
			// request starts with the redirect.
			CardDav dav = new CardDav("http://127.0.0.1:" + moved.getAddress().getPort() + "/alice/contacts/");
			// Two rounds check that the second request goes through the redirect and meets the
			// password challenge again instead of reusing anything from the first.
			for (int i = 0; i < 2; i++)
			{
				try
				{
					dav.getAddressbookInfo();
					fail("no password asked for");
				}
				catch (UnauthorizedException e)
				{
					// expected, also on the second request
				}
			}
		}
		finally
		{
			moved.stop(0);
		}
	}
}
