/*
 * Parses a DAV:resourcetype property into a set of type names. The static block registers the
 * class, so DavProperty.makeProperty returns an instance for that name and namespace. DavResponse
 * then forwards SAX callbacks to it, and a three-state parser records each child element. copyFrom
 * merges another instance's types into this one.
 */
package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class for parsing resourcetype elements. Every property with namespace "DAV:" and name "resourcetype" is handled by this class.
 * 
 * After this class was loaded it registers itself as global property class.
 * 
 */
public class DavResourceType extends DavProperty {

	/**
	 * Each entry is namespace + ":" + lower-cased local name, so <collection/> in "DAV:" is stored
	 * as "DAV::collection", and containsType must be given that exact form.
	 */
	private Set<String> mResourceTypes = new HashSet<String>();

	public final static String PROPERTY_NAME = "resourcetype";
	public final static String PROPERTY_NAMESPACE = "DAV:";
	private static final int PARSER_START = 0;
	private static final int PARSER_RESOURCETYPE = 1;
	private static final int PARSER_RESOURCETYPE_NAME = 2;

	private int mParserStatus = PARSER_START;

	static {
		// This runs only once the class is loaded; until then makeProperty falls back to
		// DavStringProperty for resourcetype.
		DavProperty.registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavResourceType.class);
	}

	public DavResourceType() {
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}

	public static String getPropertyName() {
		return PROPERTY_NAME;
	}

	public Set<String> getResourceTypes() {
		return mResourceTypes;
	}

	public boolean containsType(final String type) {

		return mResourceTypes.contains(type);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		// PARSER_START waits for resourcetype to open, PARSER_RESOURCETYPE records one child, and
		// PARSER_RESOURCETYPE_NAME rejects any grandchild element.
		switch (mParserStatus) {
		case PARSER_START:
			if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("resourcetype")) {
				mParserStatus = PARSER_RESOURCETYPE;
			}
			break;
		case PARSER_RESOURCETYPE:
			/*
			 * Constructing a resource type name from namespace and lower case localName, separated by ':'
			 */
			mResourceTypes.add(namespaceURI + ":" + localName.toLowerCase());
			mParserStatus = PARSER_RESOURCETYPE_NAME;
			break;
		case PARSER_RESOURCETYPE_NAME:
			throw new SAXException("unxecpected child node of privilege");
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		switch (mParserStatus) {
		case PARSER_START:
			throw new SAXException("Got closing tag after all tags were closed!");
		// Closing tags of other elements at this depth are ignored, so only the resourcetype end
		// tag resets the state.
		case PARSER_RESOURCETYPE:
			if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("resourcetype")) {
				mParserStatus = PARSER_START;
			}
			break;
		case PARSER_RESOURCETYPE_NAME:
			mParserStatus = PARSER_RESOURCETYPE;
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {

	}

	@Override
	public void copyFrom(DavProperty prop) {
		super.copyFrom(prop);
		// The other instance's types are added to this set rather than replacing it.
		if (DavResourceType.class.isInstance(prop)) {
			mResourceTypes.addAll(((DavResourceType) prop).mResourceTypes);
		}
	}
}
