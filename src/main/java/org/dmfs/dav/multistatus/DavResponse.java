package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavResponse extends MultistatusXmlElement {

	private int mStatus = 0;
	private URI mUri;
	private final static String TAG = "org.dmfs.dav.multistatus.DavResponse";
	private final static int PARSER_RESPONSE = 1;
	private final static int PARSER_HREF = 2;
	private final static int PARSER_PROPSTAT = 3;
	private final static int PARSER_RESPONSE_STATUS = 4;
	private final static int PARSER_PROP = 5;
	private final static int PARSER_PROPSTAT_STATUS = 6;

	private int mParserStatus = PARSER_RESPONSE;
	/**
	 * Depth of open elements inside the current property. While it is above 0, every SAX event is
	 * forwarded to mCurrentProperty.
	 */
	private int mParserSubClassCount = 0;

	private Map<String, DavProperty> mProperties = new HashMap<String, DavProperty>();
	/**
	 * Properties created in the current propstat block. The block's status element can follow its
	 * prop element, so the status is applied to these afterwards.
	 */
	private Set<DavProperty> mTempProperties = new HashSet<DavProperty>();
	private DavProperty mCurrentProperty = null;
	/**
	 * Text chunks of the current element. SAX may split text across several characters() calls, so
	 * the chunks are joined at the end tag.
	 */
	private ArrayList<String> mText = new ArrayList<String>();

	public DavResponse(String uri) {
		mUri = URI.create(uri);
	}

	public DavResponse(String uri, String relPath) {
		mUri = URI.create(uri).resolve(relPath);
	}

	public DavResponse(URI uri) {
		mUri = uri;
	}

	public DavResponse(URI uri, String relPath) {
		mUri = uri.resolve(relPath);
	}

	public DavResponse(URI uri, URI relPath) {
		mUri = uri.resolve(relPath);
	}

	public void addProperty(DavProperty prop) {
		mProperties.put(prop.toString(), prop);
	}

	public DavProperty getProperty(String name) {
		return getProperty(name, "DAV:");
	}

	public DavProperty getProperty(String name, String namespace) {
		final String propid = DavProperty.makePropertyId(name, namespace);
		return mProperties.containsKey(propid) ? mProperties.get(propid) : null;
	}

	public Iterator<DavProperty> getPropertyIterator() {
		return mProperties.values().iterator();
	}

	public int getStatus() {
		return mStatus;
	}

	public void passThroughProperties(Set<DavProperty> properties, final URI requestUri) {
		final String pathPart = requestUri.getPath();
		// Merges only when the request path equals this response's path. Each given property takes
		// over the status and response of a parsed one with the same id, then replaces it in the
		// map.
		if (pathPart.equals(mUri.getPath())) {
			Iterator<DavProperty> it = properties.iterator();
			while (it.hasNext()) {
				DavProperty prop = it.next();
				final String propstr = prop.toString();
				if (mProperties.containsKey(propstr)) {
					prop.copyFrom(mProperties.get(propstr));
				}
				mProperties.put(propstr, prop);
			}
		}
	}

	public URI getUri() {
		return mUri;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

		// we'll forward every call to the current property instance (including the startElement call for the property itself
		if (mParserSubClassCount > 0 && mCurrentProperty != null) {
			mCurrentProperty.startElement(namespaceURI, localName, qName, attributes);
			++mParserSubClassCount;
		} else {
			switch (mParserStatus) {

			case PARSER_RESPONSE:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("propstat")) {
					mParserStatus = PARSER_PROPSTAT;
				} else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href")) {
					mParserStatus = PARSER_HREF;
				} else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
					mParserStatus = PARSER_RESPONSE_STATUS;
				}
				break;

			case PARSER_PROPSTAT:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("prop")) {
					mParserStatus = PARSER_PROP;
				} else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
					mParserStatus = PARSER_PROPSTAT_STATUS;
				}
				break;

			case PARSER_PROP:
				// found a non empty DAV:prop element. opening a new property parser
				mCurrentProperty = DavProperty.makeProperty(localName.toLowerCase(), namespaceURI);

				/*
				 * Save the property name (cache friendly unique string) before the instance is removed again.
				 */
				final String name = mCurrentProperty.toString();

				/*
				 * check here if a property was already set. An existing property with status NOT_FOUND is replaced with the current property instance, any
				 * other existing property is kept.
				 */
				DavProperty existingProp = mProperties.get(name);

				if (existingProp != null) {
					switch (existingProp.getStatus()) {
					case 404:
						/* if existing property in properties List has status 404 we're going to replace it with the current one */
						mProperties.put(name, mCurrentProperty);
						break;
					default:
						/*
						 * In all other cases we won't replace it. This also covers corrupt reponses where all propstat nodes contain a property with no cdata
						 * in the Status value. The new instance still parses the element with its children, but is not kept.
						 */
						mCurrentProperty.startElement(namespaceURI, localName, qName, attributes);
						++mParserSubClassCount;
						return;
					}
				}
				if (mCurrentProperty != null) {
					mProperties.put(name, mCurrentProperty);
					mTempProperties.add(mCurrentProperty);
					mCurrentProperty.setResource(this);
					// now passing on the call
					mCurrentProperty.startElement(namespaceURI, localName, qName, attributes);
					// The depth is now 1 for the property element itself and returns to 0 at its
					// own closing tag, which ends forwarding.
					++mParserSubClassCount;
				}
				break;
			case PARSER_HREF:
				throw new SAXException("no child nodes in href expected");
			case PARSER_RESPONSE_STATUS:
				throw new SAXException("no child nodes in status expected");
			case PARSER_PROPSTAT_STATUS:
				throw new SAXException("no child nodes in status expected");
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// we'll forward every call to the current property instance (including the endElement call for the property itself
		if (mParserSubClassCount > 0 && mCurrentProperty != null) {
			mCurrentProperty.endElement(namespaceURI, localName, qName);
			--mParserSubClassCount;
		} else {
			switch (mParserStatus) {
			case PARSER_RESPONSE:
				/*
				 * Remain in PARSER_RESPONSE here as correct behaviour would be raising a SAXException SAXException("no closing tag after all tags closed
				 * expected");
				 */
				break;
			case PARSER_PROPSTAT:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("propstat")) {
					// clear cached properties for this propstat block.
					mTempProperties.clear();
					mParserStatus = PARSER_RESPONSE;
				}
				break;
			case PARSER_PROP:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("prop")) {
					mParserStatus = PARSER_PROPSTAT;
				}
				// the current property is finished
				mCurrentProperty = null;
				break;
			case PARSER_HREF:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href")) {
					String text = TextUtils.join("", mText).trim();
					mParserStatus = PARSER_RESPONSE;
					try {
						// Only the raw path of the href is kept and resolved against the current
						// URI, so the href's host and query are ignored. An absolute path such as
						// "/cal/a/" replaces the base path.
						mUri = mUri.resolve(URI.create(text).getRawPath());
					} catch (IllegalArgumentException e) {
						// Retries when the href is not a valid URI, escaping everything except ':'
						// and '/'. For example, "/cal/my cal/" becomes "/cal/my%20cal/".
						mUri = mUri.resolve(URI.create(Uri.encode(text, ":/")).getRawPath());
					}
				}
				break;
			case PARSER_RESPONSE_STATUS:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
					String status = TextUtils.join("", mText).trim();
					// Matches a status line like "HTTP/1.1 200 OK". The code needs a space on both
					// sides, so a line ending at the code, or any code not listed here, leaves 0.
					if (status.contains(" 200 ")) {
						mStatus = 200;
					} else if (status.contains(" 201 ")) {
						mStatus = 201;
					} else if (status.contains(" 404 ")) {
						mStatus = 404;
					} else if (status.contains(" 405 ")) {
						mStatus = 405;
					} else if (status.contains(" 507 ")) {
						mStatus = 507;
					} else {
						mStatus = 0;
					}
					mParserStatus = PARSER_RESPONSE;
				}
				break;
			case PARSER_PROPSTAT_STATUS:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
					String status = TextUtils.join("", mText).trim();
					int propStatus = 0;
					// Only exact "200 OK" and "404 Not Found" endings are recognized; anything
					// else sets 0 on every property of this propstat block.
					if (status.endsWith(" 200 OK")) {
						propStatus = 200;
					} else if (status.endsWith(" 404 Not Found")) {
						propStatus = 404;
					}
					setTempPropertiesStatus(propStatus);
					mParserStatus = PARSER_PROPSTAT;
				}
				break;
			}
			// Cleared after every end tag handled here, so text from one element does not leak
			// into the next.
			mText.clear();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// While a property is open, its text goes to the property and never into mText.
		if (mCurrentProperty != null) {
			mCurrentProperty.characters(ch, start, length);
		} else {
			mText.add(new String(ch, start, length));
		}
	}

	private void setTempPropertiesStatus(int status) {
		Iterator<DavProperty> it = mTempProperties.iterator();
		while (it.hasNext()) {
			DavProperty prop = it.next();
			prop.setStatus(status);
		}
	}

	@Override
	public String toString() {
		return "DavResponse:" + mUri.toString();
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public void release() {
		// After release, any method that touches these fields throws a NullPointerException.
		mProperties = null;
		mTempProperties = null;
		mCurrentProperty = null;
		mUri = null;
		mText = null;

	}
}
