/*
 * Checks the low-level rules of content lines through ContentLine, UnfoldingLineReader and
 * StringUtils. Each test builds lines by hand and compares the parsed parts or the serialized
 * form. The unfold helper reads a single logical line from a UTF-8 byte stream.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of content lines: folding, quoted printable, parameters, vCard 2.1 bare parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLineTest
{

	private static String unfold(String text) throws Exception
	{
		// readLine returns only the first logical line, so callers pass one line with its
		// continuation lines.
		return new UnfoldingLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 0).readLine();
	}


	@Test
	public void foldingAndUnfolding() throws Exception
	{
		StringBuilder line = new StringBuilder("NOTE:");
		for (int i = 0; i < 40; ++i)
		{
			// Each repetition adds a surrogate pair, so a plain cut every 20 chars would sometimes
			// fall between its two halves.
			line.append("ab\ud83d\ude00");
		}
		// foldLine inserts CR LF and a space, so splitting on CR LF gives physical lines whose
		// length counts that leading space.
		String folded = ContentLine.foldLine(line.toString(), 20);
		for (String part : folded.split("\r\n"))
		{
			assertTrue(part.length() <= 20);
			// no surrogate pair is split
			assertTrue(!Character.isHighSurrogate(part.charAt(part.length() - 1)));
		}
		assertTrue(folded.contains("\r\n "));
		// Unfolding the folded text gives back the original line exactly, with the continuation
		// spaces removed.
		assertEquals(line.toString(), unfold(folded + "\r\n"));
		// a tab continues a line too, empty lines are skipped
		assertEquals("NOTE:ab", unfold("\r\nNOTE:a\r\n\tb\r\n"));
	}


	@Test
	public void quotedPrintable() throws Exception
	{
		// a soft line break joins the next line, the charset parameter selects the charset
		String line = unfold("NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=ISO-8859-1:Gr=FC=DFe=\r\n aus =\r\nK=F6ln\r\n");
		ContentLine cl = new ContentLine(line, 0x1f);
		assertEquals("Gr\u00fc\u00dfe aus K\u00f6ln", cl.getTextValue());
		// After fixEncoding the line is written without the ENCODING and CHARSET parameters, as
		// the next assertion shows, while the text value stays the same.
		cl.fixEncoding();
		assertEquals("NOTE:Gr\u00fc\u00dfe aus K\u00f6ln", cl.toString());
		// plain non-ASCII text between escapes keeps its bytes
		assertEquals("Caf\u00e9 au lait", new ContentLine("NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf\u00e9=20au lait", 0x1f).getTextValue());

		// with no ALLOW_* flag an invalid escape is an error
		try
		{
			new ContentLine("NOTE;ENCODING=QUOTED-PRINTABLE:a=ZZb", 0).getTextValue();
			fail("invalid quoted printable was decoded");
		}
		catch (InvalidEncodingException e)
		{
			// expected
		}
	}


	@Test
	public void textEscapes() throws Exception
	{
		// an escaped escape character stays, so escaping and unescaping give the text back
		assertEquals("C:\\temp", StringUtils.unescape(StringUtils.escape("C:\\temp", '\\', '\\', ';', ','), "\\"));
		// a delimiter of more than one character is skipped whole
		assertEquals(Arrays.asList("a", "b", "c"), StringUtils.splitEscapedList("a, b, c", ", "));
	}


	@Test
	public void parameters() throws Exception
	{
		// Packs a group prefix, a lower-case name and parameter name, a list with a quoted item,
		// and a quoted value holding ';' and ':' into one line.
		ContentLine cl = new ContentLine("item1.tel;type=HOME,\"VOICE\";X-LABEL=\"a;b:c\":+49 30 1", 0x1f);
		assertEquals("TEL", cl.getName());
		assertEquals("item1", cl.getGroup());
		assertEquals(new HashSet<String>(Arrays.asList("HOME", "VOICE")), cl.getParameterValueSet("TYPE"));
		// Parameter lookup ignores case: x-label finds X-LABEL.
		assertEquals("a;b:c", cl.getFirstParameterValue("x-label"));
		// toString upper-cases the name and TYPE, drops the quotes around VOICE, and keeps quotes
		// on the X-LABEL value because it holds ';' and ':'.
		assertEquals("item1.TEL;TYPE=HOME,VOICE;X-LABEL=\"a;b:c\":+49 30 1", cl.toString());

		cl.replaceParameter("TYPE", new HashSet<String>(Arrays.asList("WORK")));
		cl.deleteParameter("X-LABEL");
		assertEquals("item1.TEL;TYPE=WORK:+49 30 1", cl.toString());
		// an empty set removes the parameter
		cl.replaceParameter("TYPE", new HashSet<String>());
		assertNull(cl.getFirstParameterValue("TYPE"));
		try
		{
			cl.addParameter("TYPE", "a\"b");
			fail("a parameter value with a quote was accepted");
		}
		catch (InvalidParameterException e)
		{
			// expected
		}

		// mode 128 keeps a list in one value
		assertEquals(new HashSet<String>(Arrays.asList("HOME,VOICE")), new ContentLine("TEL;TYPE=HOME,VOICE:1", 0x1f | 128).getParameterValueSet("TYPE"));
	}


	@Test
	public void vCard21BareParameters() throws Exception
	{
		VCard.register();
		// The reader and the profile factory get the same mode, and the reader skips the empty
		// line before END:VCARD.
		VCard vcard = (VCard) ProfileFactory.getProfileInstance(new UnfoldingLineReader(new ByteArrayInputStream(
			"BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;HOME;VOICE;X-ODD:123\r\nPHOTO;JPEG;BASE64:/9j/4AAQ\r\n\r\nEND:VCARD\r\n".getBytes("UTF-8")), "UTF-8", 0x1f),
			0x1f);

		TextEntity tel = (TextEntity) vcard.getFirstEntity("TEL");
		// The bare HOME and VOICE parameters of vCard 2.1 map to a home phone type.
		assertEquals(Phone.TYPE_HOME, tel.getType());
		// a bare value the type mapper doesn't know stays bare
		assertEquals("TEL;X-ODD;TYPE=HOME,VOICE:123", tel.toString());

		PhotoEntity photo = (PhotoEntity) vcard.getFirstEntity("PHOTO");
		// The bare JPEG and BASE64 parameters are written back as TYPE=JPEG and ENCODING=b.
		assertEquals("PHOTO;ENCODING=b;TYPE=JPEG:/9j/4AAQ", photo.toString());
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16 }, photo.getData());
	}
}
