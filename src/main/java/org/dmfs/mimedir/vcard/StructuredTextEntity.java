package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.FoldingLineWriter;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;

/**
 * An entity that represents a vCard 'structured text' entity.
 * 
 */
public class StructuredTextEntity extends VCardEntity
{
	/**
	 * An array list that is used to represent the structured data.
	 */
	private ArrayList<String> mStructuredData = null;

	/**
	 * Whether the list was modified and must be written back when written
	 */
	private boolean mModified = false;

	/**
	 * Create a new 'Structured Text' entity from a vCard content line.
	 * 
	 * @param contentLine
	 *            The {@link ContentLine} this entity represents.
	 */
	public StructuredTextEntity(ContentLine contentLine, ITypeMapper typeMapper)
	{
		// The content line passed in is kept as is. Its encoding is fixed below, and parts are
		// split from it only on first access.
		super(contentLine, typeMapper);
		// make sure the content line is correctly unescaped
		try
		{
			mContentLine.fixEncoding();
		}
		catch (UnknownEncodingException e)
		{
			// A failed encoding fix is only logged, so the entity is still built with the line
			// left undecoded.
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Create a new 'Structured Text' entity from given list of parts.
	 * 
	 * @param group
	 *            The entities group.
	 * @param name
	 *            The entities name.
	 * @param typeMapper
	 *            An <code>ITypeMapper</code> to map types.
	 * @param data
	 *            the entities data.
	 */
	public StructuredTextEntity(String group, String name, ITypeMapper typeMapper, String[] data)
	{
		super(new ContentLine(group, name), typeMapper);
		mStructuredData = new ArrayList<String>();
		for (String d : data)
		{
			// Backslash, semicolon and comma are escaped first, then line breaks become a literal
			// \n. "\r\n" is replaced before "\n" so a CRLF gives one \n, not two. Example:
			// "a;b\r\nc" becomes "a\;b\nc".
			mStructuredData.add(StringUtils.escape(d, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		// The parts exist only in the list, so write() and toString() must join them back into the
		// content line.
		mModified = true;
	}

	/**
	 * Obtain a single field from this text. If the parts where not already split into and array list, this method does that job. It's quite expensive, but
	 * needed to handle encoded values correctly.
	 * 
	 * @param part
	 *            the part of the field starting with 0 for the first part.
	 * @return the requests part
	 * @throws InvalidEncodingException
	 * @throws UnknownEncodingException
	 */
	public String getData(int part) throws UnknownEncodingException, InvalidEncodingException
	{
		if (mStructuredData == null)
		{
			// Split lazily on first access. The stored parts stay escaped until getData(int)
			// decodes one.
			mStructuredData = StringUtils.splitEscapedList(mContentLine.getTextValue(), ";");
		}
		// A part beyond the stored parts reads as "" rather than throwing.
		if (mStructuredData.size() > part)
		{
			return TextEntity.unescapeText(mStructuredData.get(part));
		}
		else
		{
			return "";
		}
	}


	/**
	 * Return an array of all parts of this text entity.
	 * 
	 * @return all fields of this entity as an array
	 * @throws InvalidEncodingException
	 * @throws UnknownEncodingException
	 */
	public String[] getData() throws UnknownEncodingException, InvalidEncodingException
	{
		if (mStructuredData == null)
		{
			mStructuredData = StringUtils.splitEscapedList(mContentLine.getTextValue(), ";");
		}
		// Unlike getData(int), parts are returned without line-break decoding or unescaping.
		return mStructuredData.toArray(new String[mStructuredData.size()]);
	}


	public boolean isEmpty() throws UnknownEncodingException, InvalidEncodingException
	{
		if (mStructuredData == null)
		{
			mStructuredData = StringUtils.splitEscapedList(mContentLine.getTextValue(), ";");
		}
		for (String s : mStructuredData)
		{
			// True when there are no parts or every part is empty, e.g. a value of ";;".
			if (!TextUtils.isEmpty(s))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Sets data for the given part. All preceding parts of the structured text must be set before, too or a runtime exception will be thrown.
	 * 
	 * @param part
	 * @param value
	 * @throws InvalidEncodingException
	 * @throws UnknownEncodingException
	 */
	public void setData(int part, String value) throws UnknownEncodingException, InvalidEncodingException
	{
		if (mStructuredData == null)
		{
			mStructuredData = StringUtils.splitEscapedList(mContentLine.getTextValue(), ";");
		}
		// A part equal to the current size appends. A part further on would leave a gap, so it is
		// rejected.
		if (mStructuredData.size() < part)
		{
			throw new IndexOutOfBoundsException("preceding elements not set (size=" + mStructuredData.size() + "; part=" + part + ")");
		}
		String escaped = StringUtils.escape(value, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n");
		// an existing part is replaced, so the parts after it keep their positions
		if (mStructuredData.size() == part)
		{
			mStructuredData.add(escaped);
		}
		else
		{
			mStructuredData.set(part, escaped);
		}
		mModified = true;
	}


	@Override
	public String toString()
	{
		if (mModified)
		{
			// The parts are already escaped, so they are joined with ";" as they are. The flag is
			// cleared so later writes reuse the content line.
			mContentLine.setTextValue(TextUtils.join(";", mStructuredData));
			mModified = false;
		}
		return super.toString();
	}


	@Override
	public void write(FoldingLineWriter writer) throws IOException
	{
		if (mModified)
		{
			// Same sync as in toString(). Without it, changes made by setData would never reach
			// the written line.
			mContentLine.setTextValue(TextUtils.join(";", mStructuredData));
			mModified = false;
		}
		super.write(writer);
	}
}
