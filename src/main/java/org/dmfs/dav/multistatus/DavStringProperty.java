/*
 * Collects the text that sits directly inside a property element, tracking depth to ignore text of
 * nested elements. A null builder stands for an element with no text at all.
 */
package org.dmfs.dav.multistatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A property with a text value (e.g. getetag, getcontenttype, address-data). This is the class of every property no other class is registered for. Text of
 * nested elements is ignored.
 */
public class DavStringProperty extends DavProperty
{
	/**
	 * The text of the property element, <code>null</code> if it had none.
	 */
	private StringBuilder mValue = null;

	/**
	 * The depth of open elements, 1 inside the property element.
	 */
	private int mDepth = 0;


	public DavStringProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	/**
	 * @return The trimmed text value or <code>null</code> if the property element was empty.
	 */
	public String getValue()
	{
		return mValue == null ? null : mValue.toString().trim();
	}


	/**
	 * @return Whether the property element had no text.
	 */
	public boolean isNull()
	{
		return mValue == null;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Depth 1 is the property element itself.
		++mDepth;
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (mDepth == 0)
		{
			throw new SAXException("Got closing tag after all tags were closed!");
		}
		--mDepth;
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// For example, "<getetag> abc </getetag>" makes getValue return "abc". Text that contains
		// only whitespace still makes the builder non-null, so isNull is false while getValue
		// returns "".
		if (mDepth == 1)
		{
			if (mValue == null)
			{
				// Created lazily, so an element without text leaves mValue null.
				mValue = new StringBuilder(length);
			}
			mValue.append(ch, start, length);
		}
	}


	@Override
	public void copyFrom(DavProperty prop)
	{
		super.copyFrom(prop);
		if (prop instanceof DavStringProperty)
		{
			// The builder instance is shared with prop, not copied.
			mValue = ((DavStringProperty) prop).mValue;
		}
	}
}
