/*
 * Folds each line with ContentLine.foldLine at the configured width, encodes it as UTF-8 and
 * appends CRLF, writing straight to the stream with no buffering of its own and no flush.
 */
package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes content lines to a stream, folded to a maximal width, UTF-8 encoded and terminated by CRLF. Each line is written to the stream right away.
 */
public class FoldingLineWriter
{
	private final static byte[] CRLF = { '\r', '\n' };

	private final OutputStream mOut;

	private final int mWidth;


	/**
	 * @param out
	 *            The stream to write to.
	 * @param width
	 *            The maximal length of a line.
	 */
	public FoldingLineWriter(OutputStream out, int width)
	{
		mOut = out;
		mWidth = width;
	}


	public void writeLine(String line) throws IOException
	{
		// The width counts chars before UTF-8 encoding, so a folded line of non-ASCII text can be
		// longer in bytes.
		mOut.write(ContentLine.foldLine(line, mWidth).getBytes("UTF-8"));
		mOut.write(CRLF);
	}
}
