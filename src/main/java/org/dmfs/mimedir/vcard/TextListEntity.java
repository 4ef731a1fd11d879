package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;

/**
 * {@link VCardEntity} representing a TextList
 * 
 */
public class TextListEntity extends VCardEntity
{
	/**
	 * Wrap a ContentLine for a TextList.
	 * 
	 * @param contentLine
	 */
	public TextListEntity(ContentLine contentLine, ITypeMapper typeMapper)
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

	public TextListEntity(String group, String name, ITypeMapper typeMapper, String[] data)
	{
		super(new ContentLine(group, name), typeMapper);
		// Items of an array are always joined with ",".
		setData(data, ",");
	}

	public TextListEntity(String group, String name, ITypeMapper typeMapper, String data)
	{
		super(new ContentLine(group, name), typeMapper);
		setData(data);
	}

	public TextListEntity(String group, String name, ITypeMapper typeMapper, ArrayList<TextListEntity> data) throws UnknownEncodingException, InvalidEncodingException
	{
		super(new ContentLine(group, name), typeMapper);
		// Joins the other entities' stored values with ",". They are already escaped, so they are
		// not escaped again.
		setData(data, ",");
	}

	/**
	 * Return array of all values that are contained in this entity. Unescapes "\\", "\," and "\;" in the result.
	 * 
	 * @param delimiter
	 *            delimiter for the values
	 * @return values as an array
	 * @throws InvalidEncodingException
	 * @throws UnknownEncodingException
	 */
	public String[] getData(String delimiter) throws UnknownEncodingException, InvalidEncodingException
	{
		// The content line is split again on every call. Nothing is cached.
		ArrayList<String> elements = StringUtils.splitEscapedList(mContentLine.getTextValue(), delimiter);
		int len = elements.size();
		for (int i = 0; i < len; i++)
		{
			elements.set(i, TextEntity.unescapeText(elements.get(i)));
		}
		return elements.toArray(new String[len]);
	}


	/**
	 * Set from an string array of values. <code><b>Warning: This overwrites the underlying value.</b></code><br/>
	 * Escapes all "\\", "\," and "\;" before joining the list.
	 * 
	 * @param data
	 * @param delimiter
	 */
	public void setData(String[] data, String delimiter)
	{
		int len = data.length;
		String[] escaped = new String[len];
		for (int i = 0; i < len; i++)
		{
			// Each item is escaped before joining, so a comma inside an item cannot split it.
			// Example: "a,b" is stored as "a\,b".
			escaped[i] = StringUtils.escape(data[i], '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n");
		}
		// An empty array leaves an empty text value.
		mContentLine.setTextValue(TextUtils.join(delimiter, escaped));
	}


	/**
	 * Set a this from an existing array of {@link TextListEntity}s. <code><b>Warning: This overwrites the underlying value.</b></code><br/>
	 * 
	 * @param items
	 * @param delimiter
	 * @throws InvalidEncodingException
	 * @throws UnknownEncodingException
	 */
	private void setData(Collection<TextListEntity> items, String delimiter) throws UnknownEncodingException, InvalidEncodingException
	{
		List<String> strings = new ArrayList<String>();
		for (TextListEntity entity : items)
		{
			strings.add(entity.mContentLine.getTextValue());
		}
		mContentLine.setTextValue(TextUtils.join(delimiter, strings));
	}


	/**
	 * Separate this list into a list of single TextListEntity objects, which contain each one of the items of the list.
	 * 
	 * @return The separate TextListEntity's.
	 * @throws InvalidEncodingException
	 * @throws UnknownEncodingException
	 */
	public TextListEntity[] separate(String delimiter) throws UnknownEncodingException, InvalidEncodingException
	{
		TextListEntity[] result;
		String[] data = getData(delimiter);
		int len = data.length;
		// An empty list gives a zero-length array rather than null.
		if (len == 0)
		{
			result = new TextListEntity[0];
		}
		else
		{
			result = new TextListEntity[data.length];

			// cache the content line properties shared by all new entities
			String group = mContentLine.getGroup();
			String name = mContentLine.getName();

			ITypeMapper typeMapper = getTypeMapper();

			for (int i = 0; i < len; i++)
			{
				// Each item is already unescaped. setData(String) escapes it again, so the new
				// entity stores it in the same form.
				result[i] = new TextListEntity(group, name, typeMapper, data[i]);
			}
		}
		return result;
	}


	/**
	 * Set a single value. Escapes "\\", "\," and "\;" in the value. <code><b>Warning: This overwrites the underlying value.</b></code>
	 * 
	 * @param data
	 */
	public void setData(String data)
	{
		// Commas and semicolons are escaped, so the whole string stays a single item.
		mContentLine.setTextValue(StringUtils.escape(data, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
	}
}
