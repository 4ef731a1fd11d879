/*
 * Turns physical lines of a character stream into logical content lines for ContentLine. Each
 * readLine call reads one physical line ahead to see whether it continues the current line. That
 * look-ahead is kept in mNextLine and starts the next call, so readLine must be the only reader of
 * the stream. reset switches to another stream and drops the look-ahead.
 */
package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Reads unfolded content lines from a stream. A line that starts with a space or a tab continues the previous line (the CRLF and the first whitespace are
 * dropped). A quoted printable value that ends with a soft line break ("=") is continued by the next line. Empty lines are skipped.
 */
public class UnfoldingLineReader
{
	private final Charset mCharset;

	private BufferedReader mReader;

	/**
	 * The physical line read ahead, <code>null</code> if none.
	 */
	private String mNextLine;


	/**
	 * @param in
	 *            The stream to read from.
	 * @param charset
	 *            The charset of the stream.
	 * @param mode
	 *            The mode flags of the MIME-DIR parser; reading does not depend on them.
	 * @throws UnsupportedEncodingException
	 *             if the charset is not supported.
	 */
	public UnfoldingLineReader(InputStream in, String charset, int mode) throws UnsupportedEncodingException
	{
		try
		{
			// Illegal names and unsupported charsets are both reported as
			// UnsupportedEncodingException.
			mCharset = Charset.forName(charset);
		}
		catch (IllegalCharsetNameException e)
		{
			throw new UnsupportedEncodingException(charset);
		}
		catch (UnsupportedCharsetException e)
		{
			throw new UnsupportedEncodingException(charset);
		}
		reset(in);
	}


	/**
	 * Continue reading from another stream.
	 */
	public void reset(InputStream in)
	{
		// Clearing the look-ahead keeps a line of the old stream from starting the new one.
		mReader = new BufferedReader(new InputStreamReader(in, mCharset));
		mNextLine = null;
	}


	/**
	 * @return the next unfolded line or <code>null</code> at the end of the stream.
	 * @throws IOException
	 */
	public String readLine() throws IOException
	{
		String line = mNextLine != null ? mNextLine : mReader.readLine();
		mNextLine = null;

		// Empty lines are skipped only before a line starts; an empty line after it ends the
		// continuation and is skipped on the next call.
		while (line != null && line.length() == 0)
		{
			line = mReader.readLine();
		}
		if (line == null)
		{
			return null;
		}

		StringBuilder result = new StringBuilder(line);
		while ((mNextLine = mReader.readLine()) != null)
		{
			// The soft-break test comes first, so the line after a trailing = is appended whole,
			// leading space included. Example: NOTE;ENCODING=QUOTED-PRINTABLE:a= followed by b
			// gives NOTE;ENCODING=QUOTED-PRINTABLE:ab.
			if (result.length() > 0 && result.charAt(result.length() - 1) == '=' && isQuotedPrintable(result))
			{
				// soft line break of a quoted printable value, the next line is content as it is
				result.setLength(result.length() - 1);
				result.append(mNextLine);
			}
			else if (mNextLine.length() > 0 && (mNextLine.charAt(0) == ' ' || mNextLine.charAt(0) == '\t'))
			{
				// Only the single leading space or tab is dropped.
				result.append(mNextLine, 1, mNextLine.length());
			}
			else
			{
				break;
			}
		}
		return result.toString();
	}


	/**
	 * @return whether the part of the line before the value names the QUOTED-PRINTABLE encoding.
	 */
	private static boolean isQuotedPrintable(CharSequence line)
	{
		String s = line.toString();
		int colon = s.indexOf(':');
		// Case-insensitive substring test on the text before the first colon; colon > 0 also rules
		// out lines that begin with a colon.
		return colon > 0 && s.substring(0, colon).toUpperCase().contains("QUOTED-PRINTABLE");
	}
}
