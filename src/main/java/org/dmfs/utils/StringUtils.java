package org.dmfs.utils;

import android.text.TextUtils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility functions for strings.
 * 
 */
public final class StringUtils {
	private static final String TAG = "org.dmfs.utils.StringUtils";

	/**
	 * Name of the MD5 hash.
	 */
	public static final String DIGEST_MD5 = "MD5";

	/**
	 * Name of the SHA-1 hash.
	 */
	public static final String DIGEST_SHA1 = "SHA1";


	/**
	 * Join the given String arguments with the given delimiter. returns the result as string.
	 * 
	 * @param delimiter
	 *            A string that is to be used as delimiter.
	 * @param strings
	 *            An array of strings to join.
	 * @return The joined string.
	 */
	public static String joinWithDelimiter(String delimiter, String... strings) {
		// Capacity assumes about four characters per token. The builder grows if that is short.
		StringBuilder sb = new StringBuilder(strings.length * (delimiter.length() + 4));
		boolean firstTime = true;
		for (String token : strings) {
			if (firstTime) {
				firstTime = false;
			}
			else {
				sb.append(delimiter);
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * The Iterable is walked twice, once to size the buffer and once to join, so it must yield the
	 * same elements both times.
	 */
	public static String bigJoinWithDelimiter(String delimiter, Iterable<String> strings) {
		int buffersize = 0;
		int count = 0;
		for (String token : strings) {
			buffersize += token.length();
			count++;
		}
		// A zero total length returns "" even when several empty tokens would have been joined by
		// delimiters. Example: "", "" with "," gives "" rather than ",".
		if (buffersize == 0)
			return "";

		// Exact capacity. Example: three 2-character tokens with "," need 1 * 2 + 6 = 8
		// characters.
		StringBuilder sb = new StringBuilder(delimiter.length() * (count - 1) + buffersize);
		boolean firstTime = true;
		for (Object token : strings) {
			if (firstTime) {
				firstTime = false;
			}
			else {
				sb.append(delimiter);
			}
			sb.append(token);
		}
		return sb.toString();
	}


	/**
	 * Join the given String arguments without delimiter. returns the result as string.
	 * 
	 * @param strings
	 *            An array of strings to join.
	 * @return The joined string.
	 */
	public static String join(String... strings) {
		StringBuilder sb = new StringBuilder();
		for (String token : strings) {
			sb.append(token);
		}
		return sb.toString();
	}


	/**
	 * Like join but accepts an Iterable.
	 * 
	 * @param strings
	 *            an iterable containing strings to join
	 * @return the joined string
	 */
	public static String bigJoin(Iterable<String> strings) {
		// The Iterable is walked twice here too, so it must yield the same elements both times.
		int buffersize = 0;
		for (String token : strings) {
			buffersize += token.length();
		}
		if (buffersize == 0)
			return "";

		StringBuilder sb = new StringBuilder(buffersize);
		for (Object token : strings) {
			sb.append(token);
		}
		return sb.toString();
	}


	/**
	 * Join a list of strings in given order, skipping non-existent items.
	 * 
	 * @param strings
	 *            the string array to retrieve strings from
	 * @param order
	 *            an array of numerical string indices
	 * @return The joined string.
	 */
	public static String orderedJoin(String[] strings, int... order) {
		// Empty or null input gives null, not "". Out-of-range indices are skipped and repeated
		// indices append the string again.
		if (strings == null || order == null || strings.length == 0 || order.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int elements = strings.length;
		for (int number : order) {
			if (number >= 0 && number < elements) {
				sb.append(strings[number]);
			}
		}
		return sb.toString();
	}


	/**
	 * Join a list of strings in given order, skipping non-existent items.
	 * 
	 * @param strings
	 *            the string array to retrieve strings from
	 * @param order
	 *            an array of numerical string indices
	 * @param delimiter
	 *            The delimiter to use.
	 * @return The joined string.
	 */
	public static String orderedJoin(String[] strings, String delimiter, int... order) {
		if (strings == null || order == null || strings.length == 0 || order.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int elements = strings.length;
		// A delimiter is written only before a second or later appended item, so skipped indices
		// leave no doubled delimiters.
		boolean first = true;
		for (int number : order) {
			if (number >= 0 && number < elements) {
				if (!first) {
					sb.append(delimiter);
				}
				sb.append(strings[number]);
				first = false;
			}
		}
		return sb.toString();
	}


	/**
	 * Create a digest using the given algorithm.
	 * 
	 * @param algo
	 *            The name of the algorithm to use.
	 * @param data
	 *            The data to process.
	 * @return The digest or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digestByteArray(String algo, byte[] data) {
		byte[] result = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			md.update(data);
			result = md.digest();
		}
		catch (NoSuchAlgorithmException e) {
			// algorithm does not exist
		}
		return result;
	}


	/**
	 * Create a digest using the given algorithm.
	 * 
	 * @param algo
	 *            The name of the algorithm to use.
	 * @param data
	 *            The data to process.
	 * @return The digest or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digestString(String algo, String data) {
		// Uses the platform default charset, so the digest of non-ASCII text depends on the
		// platform.
		return digestByteArray(algo, data.getBytes());
	}


	/**
	 * Convert a byte buffer into its human-readable form. This function concatenates all bytes' hex representation, separated by a delimiter.
	 * 
	 * @param delimiter
	 *            The delimiter in hex mode, e.g. ":" yields 00:11:22:33:44.
	 * @param data
	 *            An already allocated byte array.
	 * @return The human-readable form of the byte array.
	 */
	public static String byteArrayToHex(String delimiter, byte[] data) {
		ArrayList<String> result = new ArrayList<String>();
		if (data != null) {
			for (byte b : data) {
				// Integer.toHexString sign-extends negative bytes, and the leading '0' pads single
				// digits, so the last two characters are always the byte. Examples: 5 gives "05"
				// and (byte) 0xAB gives "0ffffffab", which yields "ab".
				String hex = '0' + Integer.toHexString(b);
				int len = hex.length();
				result.add(hex.substring(len - 2, len));
			}
		}
		// A null array gives an empty string.
		return TextUtils.join(delimiter, result);
	}


	/**
	 * Encode an X509Certificate to its Base64 string representation.
	 * 
	 * @param cert
	 *            The certificate to convert.
	 * @return The string represenation of the certificate or <code>null</code> if an error occured while retrieving the encoded cert.
	 */
	public static String x509CertificateToString(X509Certificate cert) {
		String result = null;
		try {
			result = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
		}
		catch (CertificateEncodingException e) {
			// <cert> didn't encode
		}
		return result;

	}


	/**
	 * Create a X509Certificate object from its Base64 string representation.
	 * 
	 * @param certString
	 *            The Base64 encoded certificate.
	 * @return The certificate or <code>null</code> if it could not be decoded.
	 */
	public static X509Certificate x509CertificateFromString(String certString) {
		if (certString != null) {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certString, Base64.DEFAULT)));

			}
			catch (CertificateException e) {
				// certificate invalid
			}
		}
		return null;
	}


	/**
	 * Unquotes a string. Removes quotes at first and last position of the trimmed string. Only removes double quotes (").
	 * 
	 * @param s
	 *            The string to unquote.
	 * @return The unquoted string.
	 */
	public static String unquote(String s) {
		if (s == null || s.length() < 2)
			return s;
		String trimmed = s.trim();
		// Only a quoted string comes back trimmed; otherwise the original, untrimmed instance is
		// returned.
		if (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
			return trimmed.substring(1, trimmed.length() - 1);
		}
		return s;
	}


	/**
	 * Convert all strings in the given set to lower case.
	 * 
	 * @param strings
	 *            A Set of Strings to convert. Note that this is modified in-place.
	 * @return The set that was given as parameter ( same <code>strings</code> instance, modified).
	 */
	public static Set<String> toLowerCase(Set<String> strings) {
		if (strings == null)
			return null;
		// Iterates over a copy because changing the set while iterating it directly would throw
		// ConcurrentModificationException. Strings differing only in case merge, so the set can
		// shrink.
		for (String s : strings.toArray(new String[strings.size()])) {
			strings.remove(s);
			strings.add(s.toLowerCase());
		}
		return strings;
	}


	/**
	 * Convert all strings in the given set to upper case.
	 * 
	 * @param strings
	 *            A Set of Strings to convert. Note that this is modified in-place.
	 * @return The set that was given as parameter.
	 */
	public static Set<String> toUpperCase(Set<String> strings) {
		if (strings == null)
			return null;
		for (String s : strings.toArray(new String[strings.size()])) {
			strings.remove(s);
			strings.add(s.toUpperCase());
		}
		return strings;
	}


	/**
	 * Create a new set with the given strings.
	 * 
	 * @param strings
	 *            The elements for the set.
	 * @return The new set containing the strings in <code>strings</code>.
	 */
	public static Set<String> makeSet(String... strings) {
		// Duplicate arguments collapse into one element.
		return new HashSet<String>(Arrays.asList(strings));
	}


	/**
	 * Check if position <code>pos</code> in string <code>value</code> is escaped by backslashes. The actual character at position <code>pos</code> is ignored.
	 * 
	 * @param value
	 *            The string to scan.
	 * @param pos
	 *            The position at which to check.
	 * @return <code>true</code> if the character at this position is escaped, <code>false</code> otherwise.
	 */
	public static boolean isEscaped(String value, int pos) {
		int scanpos = pos - 1;

		while (scanpos >= 0 && value.charAt(scanpos) == '\\') {
			scanpos--;
		}

		// pos - scanpos is the number of backslashes before pos plus one, so an odd backslash
		// count gives an even value. Example: in "a\,", pos 2 gives 2 - 0 = 2, which is escaped.
		// In "a\\,", pos 3 gives 3 - 0 = 3, which is not escaped. At pos 0 the result is always
		// false.
		return (pos - scanpos) % 2 == 0;
	}


	/**
	 * Split a string at delimiter, but only at non-escaped delimiters. The matched delimiter will not be included in the result set.
	 * 
	 * @param value
	 *            The string to split.
	 * @param delimiter
	 *            A string that should be used as the delimiter to split at.
	 * @return An ArrayList of strings.
	 */
	public static ArrayList<String> splitEscapedList(String value, String delimiter) {
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		int scanstart = 0;

		for (int pos; (pos = value.indexOf(delimiter, scanstart)) >= 0;) {
			// At scanstart the preceding character is the end of the previous delimiter or the
			// start of the string, so the escape check is skipped there.
			if (scanstart != pos) {
				if (isEscaped(value, pos)) {
					scanstart = pos + 1;
					continue;
				}
			}
			// Escape backslashes stay in the pieces. Example: "a\,b,c" split at "," gives "a\,b"
			// and "c". Empty input gives one empty string, and a trailing delimiter gives a
			// trailing empty string.
			result.add(value.substring(start, pos));
			start = pos + delimiter.length();
			scanstart = start;
		}
		result.add(value.substring(start));
		return result;
	}


	/**
	 * Find the minimum index of one of the chars in <code>needles</code> for the given string starting from the index <code>start</code>. This method does not
	 * return the minimum of all indices for the characters given in <code>needles</code>, instead it returns the lowest number of index where any of the
	 * characters in <code>needles</code> was found. It may return either <code>-1</code> for not found, or a value of <code>start</code> or larger as index.
	 * 
	 * @param string
	 *            The string to scan.
	 * @param start
	 *            The index where to begin the scan.
	 * @param needles
	 *            An array of characters that will be looked for.
	 * @return The lowest index where any of the characters for which this function searches was found.
	 */
	public static int minIndexOfOneOf(String string, int start, char... needles) {
		// Null or empty strings give -1 for any start.
		if (TextUtils.isEmpty(string))
			return -1;
		int len = string.length();
		String needleStr = new String(needles);
		int i = start;
		for (; i < len; ++i) {
			if (needleStr.indexOf(string.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Find the lowest index at or after <code>start</code> where any of the characters in <code>needles</code> occurs in <code>string</code>.
	 * 
	 * @param string
	 *            The string to scan
	 * @param start
	 *            The index where to begin the scan.
	 * @param needles
	 *            A string containing the characters that will be looked for.
	 * @return The lowest index where any of the characters was found or <code>-1</code> if none was found.
	 */
	public static int minIndexOfOneOf(String string, int start, String needles) {
		if (TextUtils.isEmpty(string))
			return -1;
		int len = string.length();
		int i = start;
		for (; i < len; ++i) {
			if (needles.indexOf(string.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Escape characters so they can be put into a string with <code>split()</code>.
	 * 
	 * @param raw
	 *            The string in raw format.
	 * @param escapeChar
	 *            The character that is used for escaping.
	 * @param specialChars
	 *            An array of characters that need to be escaped.
	 * @return The escaped string.
	 */
	public static String escape(String raw, char escapeChar, char... specialChars) {
		// Null input becomes "", not null.
		if (raw == null || raw.length() == 0)
			return "";
		int copypos = 0;
		ArrayList<String> result = null;
		int scanpos = 0;
		int pos;

		// Each special character starts a new piece, and the pieces are joined with escapeChar, so
		// the escape lands right before it. Example: "a,b" with '\\' and ',' becomes "a" and ",b",
		// giving "a\,b". The escape character itself is escaped only if it is listed in
		// specialChars.
		while ((pos = minIndexOfOneOf(raw, scanpos, specialChars)) >= 0) {
			if (result == null)
				result = new ArrayList<String>();
			result.add(raw.substring(copypos, pos));
			copypos = pos;
			scanpos = pos + 1;
		}

		// A nonzero scanpos means at least one special character was found, so result is non-null
		// here.
		if (scanpos != 0) {
			result.add(raw.substring(copypos));
			return TextUtils.join(String.valueOf(escapeChar), result);
		}
		return raw;
	}


	/**
	 * Unescape characters so they can be put into a string with <code>split()</code>.
	 * 
	 * @param cooked
	 *            The string in cooked format.
	 * @param escapeString
	 *            The character that is used for escaping.
	 * @return The unescaped string.
	 */
	public static String unescape(String cooked, String escapeString) {
		if (cooked == null)
			return null;
		// A one-character input is returned as is, even when it is the escape string.
		if (cooked.length() == 1)
			return cooked;

		int start = 0;
		int scanstart = 0;
		StringBuilder result = new StringBuilder(cooked.length());

		for (int pos; (pos = cooked.indexOf(escapeString, scanstart)) >= 0;) {
			result.append(cooked.substring(start, pos));
			// Skipping one character past the match keeps the character after the escape in the
			// output. The search goes on after that character, so an escaped escape stays.
			start = pos + 1;
			scanstart = start + 1;
		}
		// When no escape was found, the original instance is returned.
		if (start != 0) {
			result.append(cooked.substring(start));
			return result.toString();
		}
		else {
			return cooked;
		}
	}


	/**
	 * Prevents instantiation; all members are static.
	 */
	private StringUtils() {
	}
}
