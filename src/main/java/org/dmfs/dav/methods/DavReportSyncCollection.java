package org.dmfs.dav.methods;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;

/**
 * HTTP Report Method for sync-collection
 * 
 */
public class DavReportSyncCollection extends DavReport
{
	private static final String TAG = "org.dmfs.dav.methods.DavReportSyncCollection";
	private static final String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";

	private Set<DavProperty> mProperties = new HashSet<DavProperty>();
	/**
	 * Any value <= 0, including this default, leaves out the limit element.
	 */
	private int mLimit = -1;
	/**
	 * An empty token requests an initial sync. It is never null, because setSyncToken maps null to
	 * "".
	 */
	private String mSyncToken = "";


	public DavReportSyncCollection(String uri)
	{
		super(uri);
		// This override reads no fields, so calling it before this class's fields are initialized
		// still works.
		setDepth(1); // depth is always 0 or 1
	}


	public DavReportSyncCollection(URI uri)
	{
		super(uri);
		setDepth(1); // depth is always 0 or 1
	}


	/**
	 * set the Depth of the request. Do not use {@link DavReport#DEPTH_INFINITE}. If that is set, the depth is left unchanged.
	 * 
	 * @param depth
	 *            0 for collection-ranged queries, anything else for resource-ranged queries.
	 */
	@Override
	public void setDepth(int depth)
	{
		// Negative values, DEPTH_INFINITE included, leave the header unchanged. 0 sends "0", 1
		// sends "1", and 2 or more send "infinity".
		if (depth == 0)
		{
			setHeader("Depth", "0");
		}
		else if (depth > 0)
		{
			setHeader("Depth", depth == 1 ? "1" : "infinity");
		}
	}


	public void requestProperty(DavProperty prop)
	{
		mProperties.add(prop);
	}


	/**
	 * Set the sync token. Pass an empty string to start synchronization from the beginning.
	 * 
	 * @param syncToken
	 *            The sync token.
	 */
	public void setSyncToken(String syncToken)
	{
		mSyncToken = syncToken == null ? "" : syncToken;
	}


	/**
	 * Get the sync token of the last {@link #handleResponse(HttpResponse)} call.
	 */
	public String getSyncToken()
	{
		// Call only after a 207 reply was parsed. Otherwise mMultistatusResponse is null and this
		// throws NullPointerException.
		return mMultistatusResponse.getSyncToken();
	}


	/**
	 * Sets the limit. Pass <= 0 for unlimited.
	 */
	public void setLimit(int limit)
	{
		mLimit = limit;
	}


	@Override
	protected HttpEntity makeEntity() throws UnsupportedEncodingException
	{
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + "<D:sync-collection xmlns:D=\"DAV:\">\n";
		// The token is escaped because server-supplied text goes into element content.
		body += "<D:sync-token>" + escapeXml(mSyncToken) + "</D:sync-token>\n";
		body += "<D:sync-level>1</D:sync-level>\n";

		if (mLimit > 0)
		{
			body += "<D:limit>\n<D:nresults>" + mLimit + "</D:nresults>\n</D:limit>\n";
		}

		if (mProperties.size() > 0)
		{
			body += "<D:prop>\n";
			Iterator<DavProperty> it = mProperties.iterator();
			while (it.hasNext())
			{
				DavProperty prop = it.next();
				// DAV: properties reuse the D prefix. Others declare their namespace as default on
				// the element itself, so {urn:x, foo} becomes <foo xmlns="urn:x" />.
				if (prop.getNamespace().equals("DAV:"))
				{
					body += "<D:" + prop.getName() + " />\n";
				}
				else
				{
					body += "<" + prop.getName() + " xmlns=\"" + escapeXml(prop.getNamespace()) + "\" />";
				}
			}
			body += "</D:prop>\n";
		}

		body += "</D:sync-collection>\n";

		return new StringEntity(body, "UTF-8");
	}


	/**
	 * Escapes the characters that are not allowed literally in XML text or attribute values.
	 */
	private static String escapeXml(String text)
	{
		// "&" must be replaced first; otherwise the ampersands of the entities added later would
		// be escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
