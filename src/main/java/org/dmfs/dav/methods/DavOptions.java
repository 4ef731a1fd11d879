/*
 * Sends an OPTIONS request and turns the answer into a set of allowed methods, a set of DAV
 * capability tokens and all response headers grouped by name. handleResponse fills this state and
 * the query methods read it afterwards. Some hosts that answer without the usual headers, or with
 * 404, get fixed method and capability values instead. On any other status the headers and body
 * are only logged and false is returned.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.log.Log;

// A request object for requesting a resource's allowable methods
public class DavOptions extends DavRequestBase
{

	private final static String TAG = "org.dmfs.dav.methods.DavOptions";

	private final Set<String> mMethods = new HashSet<String>();
	private final Set<String> mDavCapabilities = new HashSet<String>();
	private final static String METHOD_NAME = "OPTIONS";
	/**
	 * Keyed by header name exactly as sent, so getResponseHeaders lookups are case-sensitive;
	 * several headers with one name keep their arrival order in a list.
	 */
	private final Map<String, List<Header>> mResponseHeaders = new HashMap<String, List<Header>>();

	// Set to true if we have reason to believe we are accessing through the
	// zimbra shared calendar access approach.
	private boolean mLooksLikeZimbraShared = false;


	public DavOptions(String uri)
	{
		super(uri);
	}


	public DavOptions(URI uri)
	{
		super(uri);
	}


	@Override
	public boolean isModifyingRequest()
	{
		return false;
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		boolean success = false;
		mStatus = response.getStatusLine().getStatusCode();
		Log.v(TAG, "Code : " + mStatus);
		HttpEntity entity = response.getEntity();
		if ((mStatus == 200) || (mStatus == 204))
		{
			HeaderIterator it = response.headerIterator();
			// The flag starts true only for a 200 on a path beginning with /dav/, and any Allow or
			// DAV header met below resets it to false.
			mLooksLikeZimbraShared = (mStatus == 200 && this.getURI().getPath() != null && this.getURI().getPath().startsWith("/dav/"));
			while (it.hasNext())
			{
				Header header = it.nextHeader();
				List<Header> h = mResponseHeaders.get(header.getName());
				if (h == null)
				{
					h = new ArrayList<Header>();
					mResponseHeaders.put(header.getName(), h);
				}
				h.add(header);
				if (header.getName().equalsIgnoreCase("Allow"))
				{
					// Adds each comma-separated element name, so Allow: GET, PROPFIND adds GET and
					// PROPFIND.
					extractElements(mMethods, header);
					mLooksLikeZimbraShared = false;
				}
				else if (header.getName().equalsIgnoreCase("DAV"))
				{
					extractElements(mDavCapabilities, header);
					mLooksLikeZimbraShared = false;
				}
			}
			// Fixed values are only filled in when no Allow or DAV header produced anything, the
			// last X-CalDAV-Status header is exactly 204 No Content and the host ends in one
			// specific suffix.
			if (mDavCapabilities.isEmpty() && mMethods.isEmpty() && response.containsHeader("X-CalDAV-Status") && "204 No Content".equals(response.getLastHeader("X-CalDAV-Status").getValue()) && this.getURI().getHost().endsWith("secureserver.net"))
			{
				// Workaround for secureserver.net hosts that send no DAV headers
				mMethods.add("PROPFIND");
				mDavCapabilities.add("calendar");
				mDavCapabilities.add("1");
			}
			if (entity != null)
			{
				entity.consumeContent();
			}

			success = true;
		}
		else if (mStatus == 404 && (this.getURI().getHost().endsWith("icloud.com") || this.getURI().getHost().endsWith("google.com") || this.getURI().getHost().endsWith("googleapis.com")))
		{
			// For a 404 from hosts with certain domain suffixes the request still reports success,
			// with PROPFIND as method and addressbook and 1 as capabilities.
			Log.i(TAG, "iCloud/Google workaround triggered, faking DAV headers");
			// Assume the resource is an address book collection
			mMethods.add("PROPFIND");
			mDavCapabilities.add("addressbook");
			mDavCapabilities.add("1");
			if (entity != null)
			{
				entity.consumeContent();
			}
			success = true;
		}
		else
		{
			for (Header h : response.getAllHeaders())
			{
				Log.v(TAG, h.getName() + ":" + h.getValue());
			}
			if (entity != null)
			{
				// On other statuses the body is read only to log it line by line, decoded with the
				// platform default charset, and success stays false.
				BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = br.readLine()) != null)
				{
					Log.v(TAG, line);
				}

			}

		}
		return success;
	}


	public List<Header> getResponseHeaders(String name)
	{
		return mResponseHeaders.get(name);
	}


	@Override
	protected HttpEntity makeEntity()
	{
		return null;
	}


	public String getMethod()
	{
		return METHOD_NAME;
	}


	/**
	 * Keeps element names only, so parameters after a semicolon are dropped.
	 */
	private void extractElements(Set<String> destination, Header header)
	{
		HeaderElement[] els = header.getElements();
		for (HeaderElement e : els)
		{
			destination.add(e.getName());
		}
	}


	public boolean hasMethod(String method)
	{
		// Matches the name as given or its lower-case form, so hasMethod("PROPFIND") finds
		// PROPFIND or propfind, while a lower-case argument does not find an upper-case entry.
		return mMethods.contains(method) || mMethods.contains(method.toLowerCase(Locale.ENGLISH));
	}


	public boolean hasDavCapability(String cap)
	{
		// Exact, case-sensitive match against the tokens taken from DAV headers, such as 1 or
		// addressbook.
		return mDavCapabilities.contains(cap);
	}


	public boolean looksLikeZimbraShared()
	{
		return mLooksLikeZimbraShared;
	}

}
