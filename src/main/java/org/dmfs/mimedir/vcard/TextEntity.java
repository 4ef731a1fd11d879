/*
 * Holds one vCard text property and converts its value between the escaped form kept in the
 * content line and plain text. Reading goes through getData and unescapeText. Writing goes through
 * setData, which escapes the text and stores it in the content line.
 */
package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;

/**
 * A vCard entity with a single text value.
 */
public class TextEntity extends VCardEntity
{

	public TextEntity(ContentLine contentLine, ITypeMapper typeMapper)
	{
		super(contentLine, typeMapper);
		// make sure the content line is correctly unescaped
		try
		{
			// A failed encoding fix is only logged, and the entity keeps the line as given.
			mContentLine.fixEncoding();
		}
		catch (UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The value passes through setData, so it is stored escaped.
	 */
	public TextEntity(String group, String name, ITypeMapper typeMapper, String data)
	{
		super(new ContentLine(group, name), typeMapper);
		setData(data);
	}


	/**
	 * @return the unescaped text value.
	 * @throws UnknownEncodingException
	 * @throws InvalidEncodingException
	 */
	public String getData() throws UnknownEncodingException, InvalidEncodingException
	{
		// The declared exceptions can only come from getTextValue, since unescapeText declares
		// none.
		return unescapeText(mContentLine.getTextValue());
	}


	/**
	 * Unescapes a text value. It is split at escaped backslashes first, so "\\n" stays a backslash and an n, then
	 * escaped line breaks are decoded before the remaining characters are unescaped.
	 */
	static String unescapeText(String value)
	{
		// The limit -1 keeps trailing empty parts, so a value that ends in an escaped backslash
		// still gets its backslash back from the join.
		String[] parts = value.split("\\\\\\\\", -1);
		for (int i = 0; i < parts.length; i++)
		{
			parts[i] = StringUtils.unescape(parts[i].replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\N", "\n"), "\\");
		}
		return TextUtils.join("\\", parts);
	}


	/**
	 * Set the text value. Escapes "\\", "\," and "\;" and line breaks in the value.
	 */
	public void setData(String data)
	{
		// CRLF is replaced before LF. In the other order, a CRLF would leave a bare CR in front of
		// the escaped line break.
		mContentLine.setTextValue(StringUtils.escape(data, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
	}
}
