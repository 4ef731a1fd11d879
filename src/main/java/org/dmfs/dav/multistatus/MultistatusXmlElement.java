/*
 * Declares the three SAX callbacks that DavMultistatus and the response elements forward to the
 * parts of a multistatus answer.
 */
package org.dmfs.dav.multistatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base of the elements of a multistatus answer that parse the SAX events passed on to them by {@link DavMultistatus}.
 */
public abstract class MultistatusXmlElement
{
	public abstract void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException;


	public abstract void endElement(String namespaceURI, String localName, String qName) throws SAXException;


	/**
	 * Unlike the other two callbacks, this one cannot throw SAXException.
	 */
	public abstract void characters(char[] ch, int start, int length);
}
