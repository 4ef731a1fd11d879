/*
 * Routes SAX events by element depth. The root element must be DAV:multistatus. A DAV:response at
 * depth 2 opens a DavResponse that receives every nested event until that response ends. A
 * DAV:sync-token at depth 2 collects its text into mSyncTokenValue. Any other element outside a
 * response is ignored.
 */
package org.dmfs.dav.multistatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a DAV:multistatus answer. Each DAV:response element is parsed by a new {@link DavResponse}. A response is handed to the
 * {@link ResponseListener} when it ends and kept for {@link #getResponseIterator()} unless the listener handled it. The parser must be namespace aware.
 */
public class DavMultistatus extends DefaultHandler
{
	private final static String NAMESPACE = "DAV:";

	private final URI mRequestUri;

	private final List<DavResponse> mResponses = new ArrayList<DavResponse>();

	private ResponseListener mListener;

	private Set<DavProperty> mPassThroughProperties;

	/**
	 * The response being parsed or <code>null</code>.
	 */
	private DavResponse mCurrentResponse;

	/**
	 * The depth of open elements inside the current response.
	 */
	private int mResponseDepth = 0;

	/**
	 * The depth of open elements, 1 inside DAV:multistatus.
	 */
	private int mDepth = 0;

	/**
	 * Non-null only while a sync-token element is open.
	 */
	private StringBuilder mSyncToken;

	private String mSyncTokenValue;


	/**
	 * @param requestUri
	 *            The URI of the request. The hrefs of the responses are resolved against it.
	 */
	public DavMultistatus(URI requestUri)
	{
		mRequestUri = requestUri;
	}


	public void setResponseListener(ResponseListener listener)
	{
		mListener = listener;
	}


	/**
	 * Pass the given (requested) property instances on to the response for the request URI, see
	 * {@link DavResponse#passThroughProperties(Set, URI)}.
	 */
	public void passThroughProperties(Set<DavProperty> properties)
	{
		mPassThroughProperties = properties;
	}


	public Iterator<DavResponse> getResponseIterator()
	{
		return mResponses.iterator();
	}


	/**
	 * @return The DAV:sync-token of the answer or <code>null</code>.
	 */
	public String getSyncToken()
	{
		return mSyncTokenValue;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The depth is raised before any check, so the root is at depth 1 and its children are at
		// depth 2.
		++mDepth;
		if (mCurrentResponse != null)
		{
			// The response's own start tag is not passed on; only its descendants are, and
			// mResponseDepth counts how many of them are open.
			++mResponseDepth;
			mCurrentResponse.startElement(namespaceURI, localName, qName, attributes);
		}
		else if (mDepth == 2 && NAMESPACE.equals(namespaceURI) && "response".equals(localName))
		{
			mCurrentResponse = new DavResponse(mRequestUri);
			mResponseDepth = 0;
		}
		else if (mDepth == 2 && NAMESPACE.equals(namespaceURI) && "sync-token".equals(localName))
		{
			mSyncToken = new StringBuilder();
		}
		else if (mDepth == 1 && !(NAMESPACE.equals(namespaceURI) && "multistatus".equals(localName)))
		{
			throw new SAXException("not a multistatus answer: " + namespaceURI + localName);
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		--mDepth;
		if (mCurrentResponse != null)
		{
			// A depth of 0 means this closing tag belongs to the response element itself.
			if (mResponseDepth > 0)
			{
				--mResponseDepth;
				mCurrentResponse.endElement(namespaceURI, localName, qName);
			}
			else
			{
				// end of DAV:response
				DavResponse response = mCurrentResponse;
				mCurrentResponse = null;
				if (mPassThroughProperties != null)
				{
					// Pass-through properties are added before the listener runs, so the listener
					// sees them.
					response.passThroughProperties(mPassThroughProperties, mRequestUri);
				}
				// With no listener every response is kept; a listener that returns true makes this
				// class drop it.
				if (mListener == null || !mListener.gotResponse(response))
				{
					mResponses.add(response);
				}
			}
		}
		else if (mSyncToken != null)
		{
			// Any closing tag seen while a token is open ends the token, and its text is trimmed.
			mSyncTokenValue = mSyncToken.toString().trim();
			mSyncToken = null;
		}
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (mCurrentResponse != null)
		{
			mCurrentResponse.characters(ch, start, length);
		}
		else if (mSyncToken != null)
		{
			// Text can arrive in several chunks, so it is appended to what came before.
			mSyncToken.append(ch, start, length);
		}
	}
}
