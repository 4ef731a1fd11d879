/*
 * Wraps an XmlElement tree as an HTTP request body that writeTo serializes as UTF-8 XML straight
 * into the given stream on every call, which is why the entity can be sent more than once.
 * getContentLength gets its value by running the same serialization into a byte-counting stream
 * and keeping the count.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.xmlserializer.XmlElement;
import org.dmfs.xmlserializer.XmlSerializer;

public class XmlEntity implements HttpEntity
{

	private final XmlElement mRoot;
	/**
	 * Body size in bytes, where zero means not yet computed, so a body that serializes to zero
	 * bytes or whose counting run failed is measured again on each call.
	 */
	private int length = 0;
	private static final String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";

	/**
	 * Output stream that only counts the bytes written to it.
	 */
	class FakeOutputStream extends OutputStream
	{
		/**
		 * Bytes seen so far; the inherited offset-and-length write of OutputStream goes through
		 * write(int) one byte at a time, so it is counted as well.
		 */
		int counter = 0;


		@Override
		public void write(byte[] data)
		{
			this.counter += data.length;

		}


		@Override
		public void write(int oneByte) throws IOException
		{
			this.counter++;

		}

	}


	public XmlEntity(XmlElement root)
	{
		this.mRoot = root;
	}


	@Override
	public void consumeContent() throws IOException
	{
	}


	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		return null;
	}


	@Override
	public Header getContentEncoding()
	{
		return null;
	}


	@Override
	public long getContentLength()
	{
		if (this.length == 0)
		{
			FakeOutputStream fos = new FakeOutputStream();
			try
			{   // TODO: Cache output
				// Serializes the whole tree only to count its bytes; if that throws, the trace is
				// printed, the length stays 0 and 0 is returned.
				this.writeTo(fos);
				this.length = fos.counter;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return this.length;
	}


	public Header getContentType()
	{
		return new BasicHeader("Content-type", CONTENT_TYPE);
	}


	public boolean isChunked()
	{
		return false;
	}


	public boolean isRepeatable()
	{
		return true;
	}


	public boolean isStreaming()
	{
		return false;
	}


	public void writeTo(OutputStream output) throws IOException
	{
		// Encodes characters as UTF-8, matching the charset named in the content type header.
		OutputStreamWriter sw = new OutputStreamWriter(output, "UTF-8");
		XmlSerializer s = new XmlSerializer(sw);
		s.serialize(this.mRoot);
		s.close();
	}

}
