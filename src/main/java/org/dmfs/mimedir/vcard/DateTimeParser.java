/*
 * Converts between vCard date text and Date, reading either the basic or the extended form and
 * always writing the extended one, both in UTC, through two shared static formatters whose time
 * zone is set on each call.
 */
package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeParser
{
	private static final String BASIC_DATE_FORMAT = "yyyyMMdd";

	private static final String EXTENDED_DATE_FORMAT = "yyyy-MM-dd";
	
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// DATE
	private static final String DATE_REGEXP = "^((\\d{4})-?(\\d\\d)-?(\\d\\d))";

	private static final SimpleDateFormat sBasicDateFormat = new SimpleDateFormat(BASIC_DATE_FORMAT, Locale.US);

	private static final SimpleDateFormat sExtendedDateFormat = new SimpleDateFormat(EXTENDED_DATE_FORMAT, Locale.US);

	private static final Pattern sDatePattern = Pattern.compile(DATE_REGEXP);

	public static Date parseDate(String pDateStr) throws ParseException
	{

		Matcher m;
		// lookingAt anchors at the start but ignores trailing text, so 1985-04-12T10:20:30Z and
		// 19850412 both yield groups 1985, 04 and 12, which are joined to 19850412 for the basic
		// formatter.
		if ((m = sDatePattern.matcher(pDateStr)).lookingAt())
		{
			sBasicDateFormat.setTimeZone(UTC);
			return sBasicDateFormat.parse(m.group(2) + m.group(3) + m.group(4));
		}
		else
		{
			throw new ParseException("invalid date format in \"" + pDateStr + "\"", 0);
		}
	}

	
	public static String formatDate(Date pDate)
	{
		sExtendedDateFormat.setTimeZone(UTC);
		return sExtendedDateFormat.format(pDate);
	}
}
