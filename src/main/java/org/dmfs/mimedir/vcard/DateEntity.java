/*
 * Holds a date-valued vCard property whose text is stored in the extended yyyy-MM-dd form in UTC;
 * the date constructor and setData format through DateTimeParser, and getData parses the stored
 * text back, also accepting the basic form.
 */
package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;

public class DateEntity extends VCardEntity
{

	public DateEntity(ContentLine pContentLine, ITypeMapper pMapper)
	{
		super(pContentLine, pMapper);
	}


	public DateEntity(String pGroup, String pPropertyName, ITypeMapper pMapper, Date pDate)
	{
		super(new ContentLine(pGroup, pPropertyName), pMapper);
		mContentLine.setTextValue(DateTimeParser.formatDate(pDate));
	}


	public Date getData() throws ParseException, UnknownEncodingException, InvalidEncodingException
	{
		return DateTimeParser.parseDate(mContentLine.getTextValue());
	}


	public void setData(Date pDate)
	{
		mContentLine.setTextValue(DateTimeParser.formatDate(pDate));
	}

}
