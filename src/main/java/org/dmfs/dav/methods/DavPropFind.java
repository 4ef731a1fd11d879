/*
 * Builds and runs a WebDAV PROPFIND request. Callers choose named properties, allprop, propname,
 * depth and an optional listener. makeEntity turns those choices into an XML propfind body, and
 * handleResponse parses a 207 Multi-Status reply into a DavMultistatus that getResponseIterator
 * later reads. Any other reply keeps its body text for getError. Settings must be made before the
 * entity is built, and the listener before the response is handled, because each is read only at
 * that point.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavMultistatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.log.Log;
import org.dmfs.xmlserializer.XmlElement;
import org.dmfs.xmlserializer.XmlSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DavPropFind extends DavRequestBase
{
	private static final String CONTENT_TYPE = "application/xml; charset=\"utf-8\"";
	private static final String METHOD_NAME = "PROPFIND";
	private static final String TAG = "org.dmfs.dav.methods.DavPropFind";

	/** Use with {@link #setDepth(int)} if the resource and all its recursive children are to be addressed. */
	public static final int DEPTH_INFINITE = -1;

	/**
	 * Named properties for the body; being a set, equal entries (by DavProperty's equals/hashCode)
	 * are sent once.
	 */
	private Set<DavProperty> mProperties = new HashSet<DavProperty>();
	private boolean mAllProperties = false;
	private boolean mPropertyNames = false;
	/**
	 * Assigned only by handleResponse on a 207 reply with a body; null before that.
	 */
	private DavMultistatus mMultistatusResponse;
	private StringBuilder mError = null;
	private ResponseListener mListener = null;


	public DavPropFind(String uri)
	{
		super(uri);
		setHeader("Content-Type", CONTENT_TYPE);
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}


	/**
	 * Sets the same headers as the String constructor; keep the two in step when changing either.
	 */
	public DavPropFind(URI uri)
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
	 * If <code>getnames</code> is <code>true</code> the propfind will query the resource for the property names instead of the property values.
	 * 
	 * @param getnames
	 *            <code>true</code> to just get the property names, <code>false</code> to retrieve the values.
	 */
	public void requestPropertyNames(boolean getnames)
	{
		mPropertyNames = getnames;
	}


	/**
	 * Requests all properties of a resource.
	 * 
	 * @param getall
	 *            <code>true</code> to request all property values, <code>false</code> to not request all properties.
	 */
	public void requestAllProperties(boolean getall)
	{
		mAllProperties = getall;
	}


	public void setDepth(int depth)
	{
		// Negative values, DEPTH_INFINITE included, become "infinity"; for example 0 sends "0" and
		// 2 sends "2".
		setHeader("Depth", depth >= 0 ? Integer.toString(depth) : "infinity");
	}


	public Iterator<DavResponse> getResponseIterator()
	{
		// Throws NullPointerException unless a 207 reply with a body has been handled first.
		return mMultistatusResponse.getResponseIterator();
	}


	public void requestProperty(DavProperty prop)
	{
		mProperties.add(prop);
	}


	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		mStatus = response.getStatusLine().getStatusCode();
		HttpEntity body = response.getEntity();

		// Only a 207 with a body is parsed; a 207 without a body falls into the error branch like
		// any other status.
		if (mStatus == 207 && body != null)
		{
			// Multi-Status

			// TODO: parse status
			try
			{
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// Namespace awareness lets the handler see elements by namespace URI rather than
				// by whatever prefix the server chose.
				saxParserFactory.setNamespaceAware(true);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();

				// don't resolve external entities
				try
				{
					// Stops the parser from fetching files or URLs named in the server's XML; if a
					// feature is unsupported, the SAXException is ignored and parsing continues
					// with defaults.
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e)
				{
					// the parser doesn't support these features
				}

				// A fresh handler per call, so a later response replaces the results of an earlier
				// one.
				mMultistatusResponse = new DavMultistatus(getURI());
				if (mListener != null)
				{
					mMultistatusResponse.setResponseListener(mListener);
				}
				mMultistatusResponse.passThroughProperties(mProperties);

				xmlReader.setContentHandler(mMultistatusResponse);

				InputSource inputSource = new InputSource();
				inputSource.setByteStream(body.getContent());
				xmlReader.parse(inputSource);
			}
			catch (ParserConfigurationException e)
			{
				Log.v(TAG, "parser Error " + e.getMessage());
				// Consuming the entity on every exit releases the connection for reuse.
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
			// Created even when the body is null, so getError then returns an empty string instead
			// of null.
			mError = new StringBuilder(1024);

			Log.v(TAG, "Status: " + mStatus);
			if (body != null)
			{
				// No charset is given, so the platform default decodes the error body.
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


	@Override
	protected HttpEntity makeEntity() throws IOException
	{
		StringWriter sw = new StringWriter();
		XmlSerializer s = new XmlSerializer(sw);

		XmlElement root = new XmlElement("DAV:", "propfind");

		if (mAllProperties)
		{
			root.add(new XmlElement("DAV:", "allprop"));
		}

		if (mProperties.size() > 0)
		{
			XmlElement props;

			// With allprop, named properties go into include so they are added to allprop's set;
			// e.g. allprop plus one property gives propfind > allprop, include > property.
			if (mAllProperties)
			{
				props = new XmlElement("DAV:", "include");
			}
			else
			{
				props = new XmlElement("DAV:", "prop");
			}

			Iterator<DavProperty> it = mProperties.iterator();
			while (it.hasNext())
			{
				DavProperty prop = it.next();
				props.add(new XmlElement(prop.getNamespace(), prop.getName()));
			}
			root.add(props);
		}

		// Added independently of the other flags, after any allprop or property list.
		if (mPropertyNames)
		{
			root.add(new XmlElement("DAV:", "propname"));
		}

		s.serialize(root);
		s.close();
		// Encoded as UTF-8 to match the charset in the Content-Type header.
		return new StringEntity(sw.toString(), "UTF-8");
	}


	/**
	 * Gets the error output. This is non-null only if an error occurred.
	 * 
	 * @return The error output or <code>null</code> if there was no error.
	 */
	public String getError()
	{
		// Null until a non-207 or bodiless reply has been handled.
		return mError != null ? mError.toString() : null;
	}


	public void setResponseListener(ResponseListener listener)
	{
		// Read only when handleResponse starts parsing, so set it before the response arrives.
		mListener = listener;
	}

}
