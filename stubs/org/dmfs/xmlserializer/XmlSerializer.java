/*
 * Stand-in for the org.dmfs.xmlserializer library (not served by any registry): only the members the project calls.
 */
package org.dmfs.xmlserializer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes {@link XmlElement} trees to a {@link Writer}. Elements passed to {@link #serialize(XmlElement)} may still get children until {@link #close()}, which
 * writes the document. Each namespace gets a prefix ("ns0", "ns1"...) declared on the root element; registered namespaces come first.
 */
public class XmlSerializer
{
	private final Writer mWriter;

	private final Map<String, String> mPrefixes = new LinkedHashMap<String, String>();

	private final List<XmlElement> mRoots = new ArrayList<XmlElement>();


	public XmlSerializer(Writer writer)
	{
		mWriter = writer;
	}


	public void registerNamespace(String namespace)
	{
		if (!mPrefixes.containsKey(namespace))
		{
			mPrefixes.put(namespace, "ns" + mPrefixes.size());
		}
	}


	public void serialize(XmlElement element) throws IOException
	{
		mRoots.add(element);
	}


	/**
	 * Write the document and close the writer.
	 */
	public void close() throws IOException
	{
		mWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		for (XmlElement root : mRoots)
		{
			collectNamespaces(root);
			write(root, true);
		}
		mWriter.flush();
		mWriter.close();
	}


	private void collectNamespaces(XmlElement element)
	{
		registerNamespace(element.namespace);
		for (Object child : element.children)
		{
			if (child instanceof XmlElement)
			{
				collectNamespaces((XmlElement) child);
			}
		}
	}


	private void write(XmlElement element, boolean root) throws IOException
	{
		String tag = mPrefixes.get(element.namespace) + ":" + element.name;
		mWriter.write("<" + tag);
		if (root)
		{
			for (Map.Entry<String, String> prefix : mPrefixes.entrySet())
			{
				mWriter.write(" xmlns:" + prefix.getValue() + "=\"" + escape(prefix.getKey()) + "\"");
			}
		}
		if (element.children.isEmpty())
		{
			mWriter.write("/>");
			return;
		}
		mWriter.write(">");
		for (Object child : element.children)
		{
			if (child instanceof XmlElement)
			{
				write((XmlElement) child, false);
			}
			else
			{
				mWriter.write(escape((String) child));
			}
		}
		mWriter.write("</" + tag + ">");
	}


	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
