/*
 * Parses the DAV:current-user-privilege-set property by tracking element depth. It notes the depth
 * of an open DAV:privilege element and records the lowercased local name of each direct child of
 * it. The class registers itself in a static initializer, so the parser can map this property's
 * name and namespace to the class.
 */
package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class for parsing the DAV:current-user-privilege-set property. It collects the local names of the privileges (e.g. "read", "write").
 * 
 * After this class was loaded it registers itself as global property class.
 */
public class DavCurrentUserPrivilegeSetProperty extends DavProperty
{
	public final static String PROPERTY_NAME = "current-user-privilege-set";
	public final static String PROPERTY_NAMESPACE = "DAV:";

	private Set<String> mPrivileges = new HashSet<String>();

	/**
	 * The depth of open elements, 1 inside the property element.
	 */
	private int mDepth = 0;

	/**
	 * The depth of the open DAV:privilege element, 0 if none is open.
	 */
	private int mPrivilegeDepth = 0;

	static
	{
		// The registration happens only once the class has been loaded.
		DavProperty.registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavCurrentUserPrivilegeSetProperty.class);
	}


	public DavCurrentUserPrivilegeSetProperty()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	public static String getPropertyName()
	{
		return PROPERTY_NAME;
	}


	public Set<String> getPrivileges()
	{
		return mPrivileges;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		++mDepth;
		// Trace: property element at depth 1, privilege at 2, write at 3, so mPrivilegeDepth
		// becomes 2 and "write" is added at 3 == 2 + 1. Deeper elements are ignored, and the
		// namespace of the child is not checked.
		if (mPrivilegeDepth > 0 && mDepth == mPrivilegeDepth + 1)
		{
			// a child of DAV:privilege names the privilege
			mPrivileges.add(localName.toLowerCase());
		}
		else if (mPrivilegeDepth == 0 && "DAV:".equals(namespaceURI) && "privilege".equalsIgnoreCase(localName))
		{
			// Only one privilege is tracked at a time; another privilege nested inside it is not
			// matched.
			mPrivilegeDepth = mDepth;
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (mDepth == 0)
		{
			throw new SAXException("Got closing tag after all tags were closed!");
		}
		// Closing the privilege element resets the marker, so the next sibling privilege can be
		// found.
		if (mDepth == mPrivilegeDepth)
		{
			mPrivilegeDepth = 0;
		}
		--mDepth;
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
	}


	@Override
	public void copyFrom(DavProperty prop)
	{
		super.copyFrom(prop);
		if (prop instanceof DavCurrentUserPrivilegeSetProperty)
		{
			// Privileges are merged into this set rather than replacing it.
			mPrivileges.addAll(((DavCurrentUserPrivilegeSetProperty) prop).mPrivileges);
		}
	}
}
