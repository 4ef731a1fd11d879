/*
 * Shared base for WebDAV REPORT requests. It sets the XML content type and no-cache headers, maps
 * depth numbers onto the Depth header, and parses a 207 Multi-Status reply into a DavMultistatus.
 * Subclasses supply only the request body through makeEntity, and they read parse results through
 * mMultistatusResponse, as callers do through getResponseIterator. Any other reply keeps its body
 * text for getError.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.dav.multistatus.DavMultistatus;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.log.Log;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Generic Report and report utilities
 * 
 */
public abstract class DavReport extends DavRequestBase
{
	private static final String TAG = "org.dmfs.dav.methods.DavReport";
	private static final String CONTENT_TYPE = "application/xml; charset=\"utf-8\"";
	private static final String METHOD_NAME = "REPORT";

	/**
	 * Use with {@link #setDepth(int)} if the resource and all its recursive children are to be addressed.
	 */
	public static final int DEPTH_INFINITE = -1;

	/**
	 * Protected so subclasses can read results such as the sync token after parsing; null until a
	 * 207 reply with a body is handled.
	 */
	protected DavMultistatus mMultistatusResponse;
	private StringBuilder mError = null;
	private ResponseListener mListener = null;


	public DavReport(String uri)
	{
		super(uri);
		setHeader("Content-Type", CONTENT_TYPE);
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}


	public DavReport(URI uri)
	{
		super(uri);
		setHeader("Content-Type", CONTENT_TYPE);
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}


	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}


	@Override
	public boolean isModifyingRequest()
	{
		return false;
	}


	/**
	 * set the Depth of the request
	 * 
	 * @param depth
	 *            0 for collection-ranged queries, 1 or more for resource-ranged queries, {@link #DEPTH_INFINITE} for unlimeted depth resource-ranged queries.
	 */
	public void setDepth(int depth)
	{
		// Negative values become "infinity"; for example 1 sends "1". Subclasses may override to
		// restrict the allowed values.
		setHeader("Depth", depth >= 0 ? Integer.toString(depth) : "infinity");
	}


	public Iterator<DavResponse> getResponseIterator()
	{
		// Throws NullPointerException unless a 207 reply with a body has been handled.
		return mMultistatusResponse.getResponseIterator();
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		mStatus = response.getStatusLine().getStatusCode();
		HttpEntity body = response.getEntity();

		// A 207 without a body is treated like any other status and goes to the error branch.
		if (mStatus == 207 && body != null)
		{
			// Multi-Status

			// TODO: parse status
			try
			{
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();

				// don't resolve external entities
				try
				{
					// Keeps the parser from resolving external entities declared in the reply; if
					// unsupported, parsing continues with defaults.
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e)
				{
					// the parser doesn't support these features
				}

				// A new handler on each call, so results from an earlier response are discarded;
				// unlike PROPFIND, no requested-property set is passed to it.
				mMultistatusResponse = new DavMultistatus(getURI());
				if (mListener != null)
				{
					mMultistatusResponse.setResponseListener(mListener);
				}

				xmlReader.setContentHandler(mMultistatusResponse);

				InputSource inputSource = new InputSource();
				inputSource.setByteStream(body.getContent());
				xmlReader.parse(inputSource);

			}
			catch (ParserConfigurationException e)
			{
				Log.v(TAG, "parser Error " + e.getMessage());
				// The entity is consumed on each exit so its connection can be released.
				body.consumeContent();
				return false;

			}
			catch (SAXException e)
			{
				Log.v(TAG, "parser Error " + e.getMessage());
				body.consumeContent();
				return false;
			}

			body.consumeContent();
			return true;
		}
		else
		{
			// Allocated even without a body, making getError return an empty string rather than
			// null.
			mError = new StringBuilder(1024);

			Log.v(TAG, "Status: " + mStatus);
			if (body != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(body.getContent()));
				String line;
				while ((line = br.readLine()) != null)
				{
					mError.append(line).append("\n");
					Log.v(TAG, line);
				}

			}

			return false;
		}
	}


	/**
	 * DavRequestBase.getEntity calls this to obtain the body; a null result leaves any stored
	 * entity in place.
	 */
	@Override
	protected abstract HttpEntity makeEntity() throws UnsupportedEncodingException, IOException;


	/**
	 * Gets the error output. This is non-null only if an error occurred.
	 * 
	 * @return The error output or <code>null</code> if there was no error.
	 */
	public String getError()
	{
		return mError != null ? mError.toString() : null;
	}


	public void setResponseListener(ResponseListener listener)
	{
		// Attached only when parsing starts, so it must be set before the response is handled.
		mListener = listener;
	}
}
