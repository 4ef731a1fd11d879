/*
 * Parses one unfolded MIME-DIR line into a group, an upper-cased name, an ordered list of
 * parameters and a still-encoded value, lets callers read and change the parameters and the value,
 * and writes it back with toString. The constructor splits the line with indexOfUnquoted, so
 * colons, semicolons and commas inside double quotes stay part of a parameter value, and toString
 * quotes such values again so the output parses back the same way. The encoding methods all start
 * from getEncoding. The value setters drop or replace the ENCODING and CHARSET parameters, so the
 * stored value matches its parameters afterwards. Folding for output is a separate static step,
 * foldLine.
 */
package org.dmfs.mimedir;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.QuotedPrintable;

/**
 * One unfolded MIME-DIR content line: <code>[group "."] name *(";" param) ":" value</code>.
 * <p>
 * The property name is upper-cased. Parameters keep their order. A parameter is either named (<code>TYPE=HOME,WORK</code>) or, in vCard 2.1 style, a bare value (<code>HOME</code>) until
 * {@link #assignVCard21StyleParameters(IVCard21StyleParamGetter)} gives it a name. Parameter names are compared case-insensitively and written in upper case.
 * </p>
 * <p>
 * The value is kept as it was read (still escaped and encoded). {@link #getTextValue()} and {@link #getByteArrayValue()} decode QUOTED-PRINTABLE and BASE64
 * values, {@link #fixEncoding()} replaces a quoted printable value by its plain text and normalizes a base64 value to <code>ENCODING=b</code>.
 * </p>
 * <p>
 * Mode bits: 1, 2, 4 and 8 are passed to {@link QuotedPrintable} (ALLOW_* flags), 128 ({@link #NO_SPLIT_TYPES}) keeps parameter values that contain commas
 * in one piece.
 * </p>
 */
public class ContentLine
{
	/**
	 * Mode flag: don't split parameter values at commas.
	 */
	public final static int NO_SPLIT_TYPES = 128;

	/**
	 * Only these bits of the mode are passed to QuotedPrintable.decode, so mode bits outside them
	 * never reach the decoder.
	 */
	private final static int QP_FLAGS = QuotedPrintable.ALLOW_LOWERCASE | QuotedPrintable.ALLOW_EQUALSSIGN | QuotedPrintable.ALLOW_IGNORE_INVALID_CHARACTERS
		| QuotedPrintable.ALLOW_LONG_LINES;

	private final static String PARAM_ENCODING = "ENCODING";
	private final static String PARAM_CHARSET = "CHARSET";

	private final static String ENCODING_QP = "QUOTED-PRINTABLE";
	private final static String ENCODING_BASE64 = "BASE64";
	private final static String ENCODING_B = "B";
	private final static String ENCODING_8BIT = "8BIT";
	private final static String ENCODING_7BIT = "7BIT";

	/**
	 * Used when a CHARSET parameter is absent or empty, and always used to turn unencoded values
	 * into bytes.
	 */
	private final static String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Names of properties, groups and parameters.
	 */
	private final static Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9-]+");

	/**
	 * Parameter values must not contain control characters (other than tab) or double quotes.
	 */
	private final static Pattern INVALID_PARAM_VALUE_PATTERN = Pattern.compile("[\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]");

	/**
	 * A parameter of a content line. The name is <code>null</code> for a bare vCard 2.1 value.
	 */
	private final static class Parameter
	{
		/**
		 * Upper case, or null for a bare vCard 2.1 value; a bare parameter is only created by
		 * parseParameter and always holds exactly one value, which getEncoding and
		 * assignVCard21StyleParameters rely on.
		 */
		final String name;

		/**
		 * Keeps insertion order for output and drops duplicates, so TYPE=HOME,HOME holds HOME
		 * once.
		 */
		final Set<String> values = new LinkedHashSet<String>();


		Parameter(String name)
		{
			this.name = name == null ? null : name.toUpperCase();
		}


		/**
		 * A bare parameter never matches, so every lookup by name ignores bare values.
		 */
		boolean hasName(String other)
		{
			return name != null && name.equalsIgnoreCase(other);
		}
	}

	private final String mGroup;

	private final String mName;

	/**
	 * Parameters in the order they were read or added; toString writes them in this order and
	 * lookups by name take the first match.
	 */
	private final List<Parameter> mParameters = new ArrayList<Parameter>();

	/**
	 * Raw text after the first unquoted colon, still escaped and possibly encoded; never null.
	 */
	private String mValue = "";

	/**
	 * Mode flags of the parsing constructor; 0 for lines built from a group and a name.
	 */
	private final int mMode;


	/**
	 * Parse an unfolded content line.
	 * 
	 * @param line
	 *            The line.
	 * @param mode
	 *            The mode flags.
	 * @throws InvalidFormatException
	 *             if the line is not a valid content line.
	 */
	public ContentLine(String line, int mode) throws InvalidFormatException
	{
		mMode = mode;

		// The first colon outside double quotes ends the head, so TEL;X-A="a:b":123 keeps a:b as a
		// parameter value and 123 as the value; later colons stay in the value.
		int colon = indexOfUnquoted(line, ':', 0);
		if (colon < 0)
		{
			throw new InvalidFormatException("missing ':' in content line");
		}
		mValue = line.substring(colon + 1);

		String head = line.substring(0, colon);
		int semicolon = indexOfUnquoted(head, ';', 0);
		String name = semicolon < 0 ? head : head.substring(0, semicolon);

		// Only the first dot splits off a group: item1.TEL gives group item1 and name TEL, while
		// a.b.TEL leaves b.TEL, which fails the name check because the pattern has no dot.
		int dot = name.indexOf('.');
		if (dot >= 0)
		{
			mGroup = name.substring(0, dot);
			name = name.substring(dot + 1);
			if (!NAME_PATTERN.matcher(mGroup).matches())
			{
				throw new InvalidFormatException("invalid group name \"" + mGroup + "\"");
			}
		}
		else
		{
			mGroup = null;
		}

		if (!NAME_PATTERN.matcher(name).matches())
		{
			throw new InvalidFormatException("invalid property name \"" + name + "\"");
		}
		// property names are case-insensitive, the profiles register them in upper case
		mName = name.toUpperCase();

		// Walks the head from one unquoted semicolon to the next; empty pieces, as in TEL;;HOME,
		// are skipped.
		while (semicolon >= 0)
		{
			int start = semicolon + 1;
			semicolon = indexOfUnquoted(head, ';', start);
			String param = semicolon < 0 ? head.substring(start) : head.substring(start, semicolon);
			if (param.length() > 0)
			{
				parseParameter(param);
			}
		}
	}


	/**
	 * Create an empty content line.
	 * 
	 * @param group
	 *            The group or <code>null</code> or "" for no group.
	 * @param name
	 *            The property name.
	 */
	public ContentLine(String group, String name)
	{
		// An empty group is treated like null, so toString writes no leading dot.
		mGroup = group == null || group.length() == 0 ? null : group;
		// The name is stored as given, neither upper-cased nor checked, unlike in the parsing
		// constructor.
		mName = name;
		mMode = 0;
	}


	/**
	 * A piece without '=' always becomes a new bare parameter, even if the same bare value came
	 * before. A named piece merges into an existing parameter of that name, so TYPE=HOME;TYPE=WORK
	 * yields one TYPE holding HOME and WORK. Only the name is trimmed, not the value.
	 */
	private void parseParameter(String param) throws InvalidFormatException
	{
		int equals = param.indexOf('=');
		Parameter parameter;
		String values;
		if (equals < 0)
		{
			// vCard 2.1 style bare value
			parameter = new Parameter(null);
			mParameters.add(parameter);
			values = param;
		}
		else
		{
			String name = param.substring(0, equals).trim();
			if (!NAME_PATTERN.matcher(name).matches())
			{
				throw new InvalidFormatException("invalid parameter name \"" + name + "\"");
			}
			// a repeated parameter name adds to the values of the first one
			parameter = getParameter(name);
			if (parameter == null)
			{
				parameter = new Parameter(name);
				mParameters.add(parameter);
			}
			values = param.substring(equals + 1);
		}

		// Bare values, and all values in NO_SPLIT_TYPES mode, are stored whole; otherwise commas
		// outside quotes split, so TYPE="a,b",c gives the values a,b and c, and a trailing comma
		// adds an empty value.
		if (equals < 0 || (mMode & NO_SPLIT_TYPES) != 0)
		{
			parameter.values.add(unquote(values));
		}
		else
		{
			int start = 0;
			int comma;
			do
			{
				comma = indexOfUnquoted(values, ',', start);
				parameter.values.add(unquote(comma < 0 ? values.substring(start) : values.substring(start, comma)));
				start = comma + 1;
			} while (comma >= 0);
		}
	}


	/**
	 * Strips one pair of surrounding quotes only; a lone quote or quotes inside the value stay.
	 */
	private static String unquote(String value)
	{
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}


	/**
	 * Returns the position of the first character <code>c</code> at or after <code>start</code> that is not inside double quotes.
	 */
	private static int indexOfUnquoted(String s, char c, int start)
	{
		// Each double quote flips the quoted state, so quotes are expected in pairs; after an
		// unpaired quote no later match is found.
		boolean quoted = false;
		for (int i = start, len = s.length(); i < len; ++i)
		{
			char ch = s.charAt(i);
			if (ch == '"')
			{
				quoted = !quoted;
			}
			else if (ch == c && !quoted)
			{
				return i;
			}
		}
		return -1;
	}


	public String getName()
	{
		return mName;
	}


	public String getGroup()
	{
		return mGroup;
	}


	/**
	 * Fold a line, so that no line is longer than <code>width</code> characters. Each continuation line starts with a space.
	 * 
	 * @param line
	 *            The unfolded line.
	 * @param width
	 *            The maximal line length.
	 * @return The folded line, the parts separated by CRLF.
	 */
	public static String foldLine(String line, int width)
	{
		// Widths below 2 come back unchanged, because continuation chunks hold width - 1
		// characters and a chunk of 0 would never advance.
		if (width < 2 || line.length() <= width)
		{
			return line;
		}

		// Capacity estimate: every fold adds CR, LF and a space.
		StringBuilder result = new StringBuilder(line.length() + line.length() / (width - 1) * 3 + 3);
		int pos = 0;
		int len = line.length();
		// the first line has width characters, the continuation lines a space and width - 1 characters
		int chunk = width;
		// Example with width 4 and abcdefghij: abcd, then space plus efg, then space plus hij, so
		// every output line is 4 chars long. Widths count UTF-16 chars, not UTF-8 bytes.
		while (len - pos > chunk)
		{
			int end = pos + chunk;
			// When the cut falls right after a high surrogate, this output line ends one char
			// short of the width and the whole pair starts the next one.
			if (Character.isHighSurrogate(line.charAt(end - 1)))
			{
				// don't split a surrogate pair
				end--;
			}
			result.append(line, pos, end);
			result.append("\r\n ");
			pos = end;
			chunk = width - 1;
		}
		result.append(line, pos, len);
		return result.toString();
	}


	/**
	 * @return the name of the encoding of the value in upper case or <code>null</code>. A bare vCard 2.1 encoding value counts too.
	 */
	private String getEncoding()
	{
		// The first parameter in list order that is named ENCODING, or is bare with the value
		// QUOTED-PRINTABLE, BASE64, 8BIT or 7BIT, decides; ENCODING=b comes back as B.
		for (Parameter parameter : mParameters)
		{
			if (parameter.hasName(PARAM_ENCODING) && !parameter.values.isEmpty())
			{
				return parameter.values.iterator().next().toUpperCase();
			}
			else if (parameter.name == null && isEncodingName(parameter.values.iterator().next()))
			{
				return parameter.values.iterator().next().toUpperCase();
			}
		}
		return null;
	}


	private static boolean isEncodingName(String value)
	{
		return ENCODING_QP.equalsIgnoreCase(value) || ENCODING_BASE64.equalsIgnoreCase(value) || ENCODING_8BIT.equalsIgnoreCase(value)
			|| ENCODING_7BIT.equalsIgnoreCase(value);
	}


	/**
	 * Remove ENCODING parameters and bare encoding values.
	 */
	private void removeEncoding()
	{
		Iterator<Parameter> iterator = mParameters.iterator();
		while (iterator.hasNext())
		{
			Parameter parameter = iterator.next();
			// && binds tighter than ||: a parameter is removed if it is named ENCODING, or if it
			// is bare and its one value is an encoding name.
			if (parameter.hasName(PARAM_ENCODING) || parameter.name == null && isEncodingName(parameter.values.iterator().next()))
			{
				iterator.remove();
			}
		}
	}


	private String getCharset()
	{
		// Charset used to turn decoded bytes into text.
		String charset = getFirstParameterValue(PARAM_CHARSET);
		return charset == null || charset.length() == 0 ? DEFAULT_CHARSET : charset;
	}


	/**
	 * Return the decoded value.
	 * 
	 * @return The value, decoded from QUOTED-PRINTABLE or BASE64 if it is encoded, but still escaped.
	 * @throws UnknownEncodingException
	 *             if the encoding or the charset is not supported.
	 * @throws InvalidEncodingException
	 *             if the value can not be decoded.
	 */
	public String getTextValue() throws UnknownEncodingException, InvalidEncodingException
	{
		String encoding = getEncoding();
		// Unencoded, 7BIT and 8BIT values come back as stored, with no charset conversion. Any
		// other encoding goes through getByteArrayValue, whose unknown-encoding error passes
		// through unchanged.
		if (encoding == null || ENCODING_8BIT.equals(encoding) || ENCODING_7BIT.equals(encoding))
		{
			return mValue;
		}
		try
		{
			// For example, the QUOTED-PRINTABLE value =C3=A9 with no CHARSET decodes to two bytes
			// that are read as UTF-8, giving the single character é.
			return new String(getByteArrayValue(), getCharset());
		}
		catch (UnsupportedEncodingException e)
		{
			// getCharset is called again only to name the charset in the message.
			throw new UnknownEncodingException("unknown charset \"" + getCharset() + "\"");
		}
	}


	/**
	 * Return the decoded value as bytes.
	 * 
	 * @return The bytes of the value, decoded from QUOTED-PRINTABLE or BASE64 if it is encoded. Other values are returned UTF-8 encoded.
	 * @throws UnknownEncodingException
	 *             if the encoding is not supported.
	 * @throws InvalidEncodingException
	 *             if the value can not be decoded.
	 */
	public byte[] getByteArrayValue() throws UnknownEncodingException, InvalidEncodingException
	{
		String encoding = getEncoding();
		if (encoding == null || ENCODING_8BIT.equals(encoding) || ENCODING_7BIT.equals(encoding))
		{
			try
			{
				// Unencoded values become UTF-8 bytes, whatever any CHARSET parameter says.
				return mValue.getBytes(DEFAULT_CHARSET);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new UnknownEncodingException(e.getMessage());
			}
		}
		else if (ENCODING_QP.equals(encoding))
		{
			return QuotedPrintable.decode(mValue, mMode & QP_FLAGS);
		}
		else if (ENCODING_BASE64.equals(encoding) || ENCODING_B.equals(encoding))
		{
			try
			{
				// Base64.decode signals bad input with IllegalArgumentException, which is turned
				// into InvalidEncodingException here.
				return Base64.decode(mValue, Base64.DEFAULT);
			}
			catch (IllegalArgumentException e)
			{
				throw new InvalidEncodingException("invalid base64 value: " + e.getMessage());
			}
		}
		// Reached for any other ENCODING value, for example X-FOO.
		throw new UnknownEncodingException("unknown encoding \"" + encoding + "\"");
	}


	/**
	 * Set a plain text value. The value must already be escaped. Any ENCODING or CHARSET parameter is removed.
	 */
	public void setTextValue(String value)
	{
		// Removing ENCODING and CHARSET makes getTextValue return this value as it is afterwards.
		mValue = value == null ? "" : value;
		removeEncoding();
		removeParameter(PARAM_CHARSET);
	}


	/**
	 * Set a binary value. It is stored base64 encoded with the parameter <code>ENCODING=b</code>.
	 */
	public void setByteArrayValue(byte[] value)
	{
		// NO_WRAP keeps the base64 text free of line breaks; folding happens only when the line is
		// written. A null value leaves an empty value that still carries ENCODING=b.
		mValue = value == null ? "" : Base64.encodeToString(value, Base64.NO_WRAP);
		removeEncoding();
		removeParameter(PARAM_CHARSET);
		Parameter parameter = new Parameter(PARAM_ENCODING);
		// Stored as lower-case b; getEncoding upper-cases it to B, which getByteArrayValue
		// accepts.
		parameter.values.add(ENCODING_B.toLowerCase());
		mParameters.add(parameter);
	}


	/**
	 * Normalize the encoding: a QUOTED-PRINTABLE value is replaced by its decoded text (line breaks escaped as "\n"), a BASE64 value is re-encoded without line
	 * breaks and marked as <code>ENCODING=b</code>.
	 * 
	 * @throws UnknownEncodingException
	 *             if the encoding or charset is not supported.
	 * @throws InvalidEncodingException
	 *             if the value can not be decoded.
	 */
	public void fixEncoding() throws UnknownEncodingException, InvalidEncodingException
	{
		String encoding = getEncoding();
		if (ENCODING_QP.equals(encoding))
		{
			// CRLF is replaced before a lone LF, so a CR LF pair becomes one backslash-n escape
			// rather than a stray CR followed by an escape.
			setTextValue(getTextValue().replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		else if (ENCODING_BASE64.equals(encoding) || ENCODING_B.equals(encoding))
		{
			// Decoding and re-encoding removes any line breaks and turns a BASE64 marker into
			// ENCODING=b.
			setByteArrayValue(getByteArrayValue());
		}
		else if (encoding != null && !ENCODING_8BIT.equals(encoding) && !ENCODING_7BIT.equals(encoding))
		{
			throw new UnknownEncodingException("unknown encoding \"" + encoding + "\"");
		}
	}


	public boolean hasParameter(String name)
	{
		return getParameter(name) != null;
	}


	private Parameter getParameter(String name)
	{
		for (Parameter parameter : mParameters)
		{
			if (parameter.hasName(name))
			{
				return parameter;
			}
		}
		return null;
	}


	/**
	 * @return the first value of the given parameter or <code>null</code> if there is none.
	 */
	public String getFirstParameterValue(String name)
	{
		Parameter parameter = getParameter(name);
		// First value in insertion order, so TYPE=HOME,WORK gives HOME.
		return parameter == null || parameter.values.isEmpty() ? null : parameter.values.iterator().next();
	}


	/**
	 * @return a new set of all values of the given parameter, empty if there is none.
	 */
	public Set<String> getParameterValueSet(String name)
	{
		// A copy in a HashSet: the order is lost, and changing the set doesn't change the line.
		Set<String> result = new HashSet<String>();
		Parameter parameter = getParameter(name);
		if (parameter != null)
		{
			result.addAll(parameter.values);
		}
		return result;
	}


	private static void checkName(String name) throws InvalidParameterException
	{
		if (name == null || !NAME_PATTERN.matcher(name).matches())
		{
			throw new InvalidParameterException("invalid parameter name \"" + name + "\"");
		}
	}


	private static void checkValue(String value) throws InvalidParameterException
	{
		// Control characters other than tab, and double quotes, would break the line or the
		// quoting that toString adds, so they are refused.
		if (value == null || INVALID_PARAM_VALUE_PATTERN.matcher(value).find())
		{
			throw new InvalidParameterException("invalid parameter value \"" + value + "\"");
		}
	}


	/**
	 * Add a value to the given parameter. The parameter is created if it does not exist.
	 */
	public void addParameter(String name, String value) throws InvalidParameterException
	{
		checkName(name);
		checkValue(value);
		// Adds to the first parameter of that name; a new parameter goes to the end of the list.
		// The value is stored as given, not upper-cased.
		Parameter parameter = getParameter(name);
		if (parameter == null)
		{
			parameter = new Parameter(name);
			mParameters.add(parameter);
		}
		parameter.values.add(value);
	}


	/**
	 * Replace all values of the given parameter by one value.
	 */
	public void replaceParameter(String name, String value) throws InvalidParameterException
	{
		checkName(name);
		checkValue(value);
		// Both checks run before removal, so an invalid value leaves the old parameter in place;
		// the new one goes to the end of the list.
		removeParameter(name);
		addParameter(name, value);
	}


	/**
	 * Replace all values of the given parameter. An empty set removes the parameter.
	 */
	public void replaceParameter(String name, Set<String> values) throws InvalidParameterException
	{
		checkName(name);
		// Every value is checked before anything is removed, so one bad value leaves the line
		// unchanged. A null or empty set only removes the parameter.
		if (values != null)
		{
			for (String value : values)
			{
				checkValue(value);
			}
		}
		removeParameter(name);
		if (values != null)
		{
			for (String value : values)
			{
				addParameter(name, value);
			}
		}
	}


	public void deleteParameter(String name) throws InvalidParameterException
	{
		// An invalid name throws instead of silently matching nothing.
		checkName(name);
		removeParameter(name);
	}


	private void removeParameter(String name)
	{
		Iterator<Parameter> iterator = mParameters.iterator();
		while (iterator.hasNext())
		{
			// Removes every named parameter matching case-insensitively; bare parameters are never
			// removed here.
			if (iterator.next().hasName(name))
			{
				iterator.remove();
			}
		}
	}


	/**
	 * Give names to bare vCard 2.1 parameter values. Values the getter doesn't know stay bare.
	 * 
	 * @param getter
	 *            The {@link IVCard21StyleParamGetter} that knows the parameter name of a value.
	 */
	public void assignVCard21StyleParameters(IVCard21StyleParamGetter getter)
	{
		// Iterates over a copy because bare parameters are removed and named ones added during the
		// walk. Example: TEL;HOME;VOICE with a getter that maps both values to TYPE becomes
		// TEL;TYPE=HOME,VOICE, and the new TYPE is appended after any remaining parameters. A
		// returned name that fails NAME_PATTERN leaves the value bare.
		for (Parameter bare : new ArrayList<Parameter>(mParameters))
		{
			if (bare.name == null)
			{
				String value = bare.values.iterator().next();
				String name = getter.getParamName(value);
				if (name != null && NAME_PATTERN.matcher(name).matches())
				{
					mParameters.remove(bare);
					Parameter parameter = getParameter(name);
					if (parameter == null)
					{
						parameter = new Parameter(name);
						mParameters.add(parameter);
					}
					parameter.values.add(value);
				}
			}
		}
	}


	@Override
	public String toString()
	{
		// Builds the line unfolded and without CRLF; the value is appended as stored, so an
		// encoded value stays encoded.
		StringBuilder result = new StringBuilder(mValue.length() + 40);
		if (mGroup != null)
		{
			result.append(mGroup);
			result.append('.');
		}
		result.append(mName);
		for (Parameter parameter : mParameters)
		{
			result.append(';');
			// Bare parameters are written as the value alone, with no name and no equals sign.
			if (parameter.name != null)
			{
				result.append(parameter.name);
				result.append('=');
			}
			boolean first = true;
			for (String value : parameter.values)
			{
				if (!first)
				{
					result.append(',');
				}
				first = false;
				// Values holding a colon, semicolon or comma are quoted, so the parsing
				// constructor reads them back as one value, for example X-A="a:b".
				if (value.indexOf(':') >= 0 || value.indexOf(';') >= 0 || value.indexOf(',') >= 0)
				{
					result.append('"');
					result.append(value);
					result.append('"');
				}
				else
				{
					result.append(value);
				}
			}
		}
		result.append(':');
		result.append(mValue);
		return result.toString();
	}
}
