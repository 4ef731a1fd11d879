package org.dmfs.utils;

import java.util.regex.Pattern;

/**
 * Decoder for quoted printable encoded content.
 */

public abstract class QuotedPrintable {

	/**
	 * Flag values are distinct bits and are combined with bitwise OR. This one accepts lowercase
	 * hex digits in escapes.
	 */
	public final static int ALLOW_LOWERCASE = 1;

	/**
	 * Allow equals signs that are not followed by a valid escape sequence.
	 */
	public final static int ALLOW_EQUALSSIGN = 2;

	public final static int ALLOW_IGNORE_INVALID_CHARACTERS = 4;

	/**
	 * Allow long lines.
	 */
	public final static int ALLOW_LONG_LINES = 8;


	public static String encode(String raw) throws Exception {
		return encode(raw.getBytes());
	}


	public static String encode(byte[] raw) throws Exception {
		throw new Exception("method not implemented");
	}

	private final static Pattern QP_PATTERN = Pattern.compile("^=[A-F0-9][A-F0-9]");

	private final static Pattern QP_LOWERCASE_PATTERN = Pattern.compile("^=[a-f0-9][a-f0-9]");

	/**
	 * Matches an equals sign, optional tabs or spaces, then a CRLF.
	 */
	private final static Pattern QP_SOFT_LINEBREAK = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");


	/**
	 * Decode a single line into the given buffer.
	 * 
	 * @param cooked
	 *            The encoded line.
	 * @param buffer
	 *            The buffer to write the decoded bytes to.
	 * @param bufIndex
	 *            The position in the buffer to start writing at.
	 * @param flags
	 *            Flags to control decoding.
	 * @return The position in the buffer after the decoded bytes.
	 * @throws InvalidEncodingException
	 */
	private static int decodeLine(String cooked, byte[] buffer, int bufIndex, int flags) throws InvalidEncodingException {
		int startIndex = 0;
		int endIndex = cooked.length();
		int qpIndex;

		while ((qpIndex = cooked.indexOf("=", startIndex)) != -1) {
			// At least two characters must follow the equals sign. Lines keep their trailing CRLF,
			// so a soft break "=\r\n" at line end still passes this test.
			if (qpIndex + 2 < endIndex) {
				// Uppercase hex escapes are always accepted; lowercase ones only with
				// ALLOW_LOWERCASE.
				if (!QP_PATTERN.matcher(cooked.substring(qpIndex)).lookingAt() && (!Flags.has(flags, ALLOW_LOWERCASE) || !QP_LOWERCASE_PATTERN.matcher(cooked.substring(qpIndex)).lookingAt())) {
					if (QP_SOFT_LINEBREAK.matcher(cooked.substring(qpIndex)).lookingAt()) {
						// drop soft linebreaks
						byte[] bytes = cooked.substring(startIndex, qpIndex).getBytes();
						System.arraycopy(bytes, 0, buffer, bufIndex, bytes.length);
						bufIndex += bytes.length;
						// Decoding resumes after the LF, so the equals sign, any tabs or spaces
						// and the CRLF are all dropped.
						startIndex = cooked.indexOf("\n", qpIndex) + 1;
					}
					else if (Flags.has(flags, ALLOW_EQUALSSIGN)) {
						// just copy this bytes
						byte[] bytes = cooked.substring(startIndex, qpIndex + 3).getBytes();
						System.arraycopy(bytes, 0, buffer, bufIndex, bytes.length);
						bufIndex += bytes.length;
						startIndex = qpIndex + 3;
					}
					else {
						throw new InvalidEncodingException("illegal characters after equals sign");
					}
				}
				else {
					byte[] bytes = cooked.substring(startIndex, qpIndex).getBytes();
					System.arraycopy(bytes, 0, buffer, bufIndex, bytes.length);
					bufIndex += bytes.length;
					// Example: "=3D" yields the byte 0x3D.
					buffer[bufIndex] = (byte) (Integer.parseInt(cooked.substring(qpIndex + 1, qpIndex + 3), 16) & 0xff);
					bufIndex++;
					startIndex = qpIndex + 3;
				}
			}
			else {
				// Fewer than two characters follow the last equals sign on this line.
				if (!Flags.has(flags, ALLOW_EQUALSSIGN)) {
					throw new InvalidEncodingException("premature ending");
				}
				// the trailing characters are copied as they are
				break;
			}
		}
		// Text is copied as the bytes of its characters, which may be more than one per character.
		byte[] rest = cooked.substring(startIndex).getBytes();
		if (startIndex < endIndex) {
			System.arraycopy(rest, 0, buffer, bufIndex, rest.length);
		}
		return bufIndex + rest.length;
	}


	/**
	 * Decode the given quoted printable text.
	 * 
	 * @param cooked
	 *            The text string to decode.
	 * @param flags
	 *            Flags to control decoding.
	 * @return The decoded bytes.
	 * @exception InvalidEncodingException
	 *                if the input is not valid raw quoted printable content.
	 */
	public static byte[] decode(String cooked, int flags) throws InvalidEncodingException {
		int startIndex = 0;
		int endIndex;
		String line;
		// Sized by the bytes of the text: each three-character escape yields one byte and soft
		// breaks yield none, so the input never decodes to more bytes than that.
		byte[] buffer = new byte[cooked.getBytes().length];

		int bufIndex = 0;
		// iterate over lines
		while ((endIndex = cooked.indexOf("\r\n", startIndex)) != -1) {
			line = cooked.substring(startIndex, endIndex + 2);

			// The limit of 78 counts the CRLF kept in line, leaving 76 characters of content.
			if (Flags.hasNot(flags, ALLOW_LONG_LINES) && line.length() > 78) {
				throw new InvalidEncodingException("line longer than 76 characters \"" + line + "\"");
			}
			bufIndex = decodeLine(line, buffer, bufIndex, flags);
			startIndex = endIndex + 2;
		}

		// The text after the last CRLF has no line break. It is empty when the input ends with
		// CRLF, and it is never length-checked.
		line = cooked.substring(startIndex);
		bufIndex = decodeLine(line, buffer, bufIndex, flags);

		byte[] result = new byte[bufIndex];
		System.arraycopy(buffer, 0, result, 0, bufIndex);

		return result;
	}


	public static String decodeToString(String cooked, int flags) throws InvalidEncodingException {
		// Bytes are turned into text with the platform default charset.
		return new String(decode(cooked, flags));
	}


	public static String decodeToString(String cooked) throws InvalidEncodingException {
		// The default flags accept lowercase hex escapes but enforce every other rule.
		return new String(decode(cooked, ALLOW_LOWERCASE));
	}
}
