/*
 * Feeds canned 207 Multi-Status bodies straight into handleResponse of the DAV request classes,
 * with no network, and checks what each one parses. It covers PROPFIND collection properties, a
 * sync-collection report with a sync token and a removed member, and an addressbook-multiget with
 * one missing and one found card. The hrefs in the bodies are paths, and the tests expect them
 * resolved against COLLECTION into absolute URIs.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.dmfs.dav.methods.CardDavReportAddressBookMultiget;
import org.dmfs.dav.methods.DavPropFind;
import org.dmfs.dav.methods.DavReportSyncCollection;
import org.dmfs.dav.multistatus.DavCurrentUserPrivilegeSetProperty;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.DavSupportedReportSetProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Multistatus answers as radicale 3.1 sends them, parsed by the DAV requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DavMultistatusTest
{
	/**
	 * Base URI for every request; response hrefs are resolved against it, so the asserted URIs
	 * take its scheme, host and port.
	 */
	private final static URI COLLECTION = URI.create("http://127.0.0.1:5232/alice/contacts/");

	/**
	 * Three namespaces are mixed here: supported-report-set and current-user-privilege-set are in
	 * DAV:, getctag is in the calendarserver namespace, and addressbook-multiget is in CardDAV
	 * under the CR prefix. The report iterator is expected to give its name without that prefix.
	 */
	private final static String PROPFIND_ANSWER = "<?xml version='1.0' encoding='utf-8'?>\n"
		+ "<multistatus xmlns=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\" xmlns:CS=\"http://calendarserver.org/ns/\"><response>"
		+ "<href>/alice/contacts/</href><propstat><prop><supported-report-set>"
		+ "<supported-report><report><expand-property /></report></supported-report>"
		+ "<supported-report><report><sync-collection /></report></supported-report>"
		+ "<supported-report><report><CR:addressbook-multiget /></report></supported-report>"
		+ "</supported-report-set><CS:getctag>\"73605026c96b\"</CS:getctag>"
		+ "<current-user-privilege-set><privilege><read /></privilege><privilege><all /></privilege><privilege><write /></privilege>"
		+ "</current-user-privilege-set></prop><status>HTTP/1.1 200 OK</status></propstat></response></multistatus>";

	/**
	 * Holds one response with a propstat (a changed member) and one with only a 404 status and no
	 * propstat (a removed member); the sync-token element sits outside any response.
	 */
	private final static String SYNC_COLLECTION_ANSWER = "<?xml version='1.0' encoding='utf-8'?>\n"
		+ "<multistatus xmlns=\"DAV:\"><sync-token>http://radicale.org/ns/sync/4cf558dd</sync-token><response><href>/alice/contacts/card-1.vcf</href>"
		+ "<propstat><prop><getetag>\"1a859ada\"</getetag><getcontenttype>text/vcard;charset=utf-8</getcontenttype></prop>"
		+ "<status>HTTP/1.1 200 OK</status></propstat></response>"
		+ "<response><href>/alice/contacts/card-2.vcf</href><status>HTTP/1.1 404 Not Found</status></response></multistatus>";

	/**
	 * The 404 response comes first so the test can check that document order is kept, and the
	 * address data ends with a newline before its closing tag.
	 */
	private final static String MULTIGET_ANSWER = "<?xml version='1.0' encoding='utf-8'?>\n"
		+ "<multistatus xmlns=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"><response><href>/alice/contacts/missing.vcf</href>"
		+ "<status>HTTP/1.1 404 Not Found</status></response><response><href>/alice/contacts/card-1.vcf</href><propstat><prop>"
		+ "<getetag>\"1a859ada\"</getetag><CR:address-data>BEGIN:VCARD\nVERSION:3.0\nUID:card-1\nFN:Jane Doe\nN:Doe;Jane;;;\nEND:VCARD\n"
		+ "</CR:address-data></prop><status>HTTP/1.1 200 OK</status></propstat></response></multistatus>";


	/**
	 * Wraps the body in a bare HTTP/1.1 207 response with a UTF-8 entity, which is all
	 * handleResponse is given in these tests.
	 */
	private static HttpResponse multistatus(String body) throws Exception
	{
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 207, "Multi-Status");
		response.setEntity(new StringEntity(body, "UTF-8"));
		return response;
	}


	@Test
	public void propfindOfTheCollection() throws Exception
	{
		// requested as CardDav.getAddressbookInfo requests them
		DavPropFind propfind = new DavPropFind(COLLECTION);
		propfind.setDepth(0);
		propfind.requestProperty(DavProperty.makeProperty(DavSupportedReportSetProperty.getPropertyName()));
		// getctag is requested with its namespace, while the other two names come from the
		// property classes themselves.
		propfind.requestProperty(DavProperty.makeProperty("getctag", "http://calendarserver.org/ns/"));
		propfind.requestProperty(DavProperty.makeProperty(DavCurrentUserPrivilegeSetProperty.getPropertyName()));
		final List<DavResponse> responses = new ArrayList<DavResponse>();
		// With a listener set, each parsed response is passed to it, and returning true marks it
		// as handled; the last assertion shows that handled responses are not also stored for
		// getResponseIterator.
		propfind.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				responses.add(response);
				return true;
			}
		});

		// By the time handleResponse returns true for this 207 answer, the listener has already
		// received the single response.
		assertTrue(propfind.handleResponse(multistatus(PROPFIND_ANSWER)));

		assertEquals(1, responses.size());
		DavResponse response = responses.get(0);
		assertEquals(COLLECTION, response.getUri());
		DavSupportedReportSetProperty reports = (DavSupportedReportSetProperty) response.getProperty("supported-report-set", "DAV:");
		HashSet<String> reportNames = new HashSet<String>();
		for (Iterator<String> it = reports.getReportIterator(); it.hasNext();)
		{
			reportNames.add(it.next());
		}
		assertEquals(new HashSet<String>(Arrays.asList("expand-property", "sync-collection", "addressbook-multiget")), reportNames);
		// The ctag keeps the quotes it was sent with.
		assertEquals("\"73605026c96b\"", ((DavStringProperty) response.getProperty("getctag", "http://calendarserver.org/ns/")).getValue());
		assertEquals(new HashSet<String>(Arrays.asList("read", "all", "write")),
			((DavCurrentUserPrivilegeSetProperty) response.getProperty("current-user-privilege-set")).getPrivileges());
		// a handled response is not kept
		assertFalse(propfind.getResponseIterator().hasNext());
	}


	@Test
	public void syncCollectionReport() throws Exception
	{
		// No listener is set here, so parsed responses are kept and read back through
		// getResponseIterator in document order.
		DavReportSyncCollection report = new DavReportSyncCollection(COLLECTION);
		report.requestProperty(DavProperty.makeProperty("getetag"));
		report.requestProperty(DavProperty.makeProperty("getcontenttype"));

		assertTrue(report.handleResponse(multistatus(SYNC_COLLECTION_ANSWER)));

		assertEquals("http://radicale.org/ns/sync/4cf558dd", report.getSyncToken());
		Iterator<DavResponse> it = report.getResponseIterator();
		DavResponse changed = it.next();
		assertEquals("http://127.0.0.1:5232/alice/contacts/card-1.vcf", changed.getUri().toString());
		DavStringProperty etag = (DavStringProperty) changed.getProperty("getetag");
		assertEquals("\"1a859ada\"", etag.getValue());
		// Each property carries the status of the propstat it came from, here 200.
		assertEquals(200, etag.getStatus());
		assertEquals("text/vcard;charset=utf-8", ((DavStringProperty) changed.getProperty("getcontenttype")).getValue());
		DavResponse removed = it.next();
		// A response without a propstat takes its status from its own status element and has no
		// properties.
		assertEquals(404, removed.getStatus());
		assertNull(removed.getProperty("getetag"));
		assertFalse(it.hasNext());
	}


	@Test
	public void addressbookMultigetReport() throws Exception
	{
		// No properties are requested, yet the parse still finds address-data in the CardDAV
		// namespace.
		CardDavReportAddressBookMultiget multiget = new CardDavReportAddressBookMultiget(COLLECTION);

		assertTrue(multiget.handleResponse(multistatus(MULTIGET_ANSWER)));

		Iterator<DavResponse> it = multiget.getResponseIterator();
		assertEquals(404, it.next().getStatus());
		DavResponse found = it.next();
		DavStringProperty data = (DavStringProperty) found.getProperty("address-data", "urn:ietf:params:xml:ns:carddav");
		assertFalse(data.isNull());
		assertTrue(data.getValue().startsWith("BEGIN:VCARD\nVERSION:3.0\nUID:card-1"));
		// The body has a newline before the closing tag, so this shows the value is trimmed at its
		// end.
		assertTrue(data.getValue().endsWith("END:VCARD"));
	}
}
