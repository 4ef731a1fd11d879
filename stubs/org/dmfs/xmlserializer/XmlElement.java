/*
 * Stand-in for the org.dmfs.xmlserializer library (not served by any registry): only the members the project calls.
 */
package org.dmfs.xmlserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element with a namespace, a local name and children (elements and text).
 */
public class XmlElement
{
	final String namespace;

	final String name;

	/**
	 * Children in order, each an {@link XmlElement} or a {@link String} of text.
	 */
	final List<Object> children = new ArrayList<Object>();


	public XmlElement(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	public void add(XmlElement child)
	{
		children.add(child);
	}


	/**
	 * Add text content.
	 * 
	 * @return this element.
	 */
	public XmlElement addText(String text)
	{
		children.add(text);
		return this;
	}
}
