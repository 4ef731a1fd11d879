/*
 * Parses the DAV:supported-report-set property by tracking element depth. It notes the depth of an
 * open DAV:report element and records the lowercased local name of each direct child of it. The
 * class registers itself in a static initializer, so the parser can map this property's name and
 * namespace to the class.
 */
package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class for parsing the DAV:supported-report-set property. It collects the local names of the reports (e.g. "sync-collection", "addressbook-multiget").
 * 
 * After this class was loaded it registers itself as global property class.
 */
public class DavSupportedReportSetProperty extends DavProperty
{
	public final static String PROPERTY_NAME = "supported-report-set";
	public final static String PROPERTY_NAMESPACE = "DAV:";

	private Set<String> mReports = new HashSet<String>();

	/**
	 * The depth of open elements, 1 inside the property element.
	 */
	private int mDepth = 0;

	/**
	 * The depth of the open DAV:report element, 0 if none is open.
	 */
	private int mReportDepth = 0;

	static
	{
		// The registration happens only once the class has been loaded.
		DavProperty.registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavSupportedReportSetProperty.class);
	}


	public DavSupportedReportSetProperty()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	public static String getPropertyName()
	{
		return PROPERTY_NAME;
	}


	public Iterator<String> getReportIterator()
	{
		return mReports.iterator();
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		++mDepth;
		// Trace: property at depth 1, supported-report at 2, report at 3, sync-collection at 4, so
		// mReportDepth is 3 and "sync-collection" is added at 4 == 3 + 1. Deeper elements are
		// ignored.
		if (mReportDepth > 0 && mDepth == mReportDepth + 1)
		{
			// a child of DAV:report names the report
			mReports.add(localName.toLowerCase());
		}
		else if (mReportDepth == 0 && "DAV:".equals(namespaceURI) && "report".equalsIgnoreCase(localName))
		{
			// A DAV:report element is found at any depth, not only directly under the property.
			mReportDepth = mDepth;
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (mDepth == 0)
		{
			throw new SAXException("Got closing tag after all tags were closed!");
		}
		if (mDepth == mReportDepth)
		{
			// Closing the report element resets the marker, so the report of the next
			// supported-report can be found.
			mReportDepth = 0;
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
		if (prop instanceof DavSupportedReportSetProperty)
		{
			// Reports are merged into this set rather than replacing it.
			mReports.addAll(((DavSupportedReportSetProperty) prop).mReports);
		}
	}
}
