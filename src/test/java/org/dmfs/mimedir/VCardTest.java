/*
 * Round-trips a full vCard 3.0 through the parser and the writer. serverText turns the expected
 * LINES into the text a server would send (folded, one value quoted printable, one name in mixed
 * case), parse reads that into a VCard, and after writing it back and unfolding, the output must
 * equal LINES line for line. Other tests check how malformed lines are handled, that editing one N
 * component or reading escaped backslashes leaves other values alone, and that an IM entity
 * written as two lines is removed whole.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.vcardadapter.entity.VCardIMEntity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A vCard read through {@link ProfileFactory} into a {@link VCard} and written back.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardTest
{
	/** The mode CardDav reads vCards with. */
	private final static int MODE = 0x1f;

	/**
	 * Photo bytes for the PHOTO line; with its prefix, their base64 form is longer than 75
	 * characters, so serverText folds it.
	 */
	private final static byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
		(byte) 0xff, (byte) 0xd9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
		34, 35, 36, 37, 38, 39, 40 };

	private final static String LONG_NOTE = "A note that is much longer than a single content line may be, so the server folds it onto two lines.";

	/**
	 * The expected logical lines, both the input order and the order the writer must emit. Names
	 * that repeat (NICKNAME, ORG, TITLE, ROLE, NOTE, URL, CATEGORIES) check that every instance is
	 * kept, and the grouped X-ABRELATEDNAMES and X-ABLABEL pairs check that groups survive.
	 */
	private final static String[] LINES = { //
		"BEGIN:VCARD", //
		"VERSION:3.0", //
		"PRODID:-//test//test//EN", //
		"UID:card-1", //
		"N:Doe;Jane;Ann;Dr.;", //
		"FN:Dr. Jane Doe", //
		"NICKNAME:Janie", //
		"NICKNAME:JD", //
		"EMAIL;TYPE=INTERNET,HOME:jane@example.org", //
		"EMAIL;TYPE=INTERNET,WORK:jane.doe@example.com", //
		"TEL;TYPE=CELL:+49 170 1234567", //
		"TEL;TYPE=HOME,VOICE:+49 30 123456", //
		"ADR;TYPE=HOME:;;Main Street 1;Berlin;;10115;Germany", //
		"ADR;TYPE=WORK:;;Side Road 2\\, Floor 3;Hamburg;;20095;Germany", //
		"ORG:Example Inc.;Research", //
		"ORG:Other Corp.;", //
		"TITLE:Chief Scientist", //
		"TITLE:Lecturer", //
		"ROLE:Lead", //
		"ROLE:Mentor", //
		"NOTE:" + LONG_NOTE, //
		"NOTE:Caf\u00e9 au lait\\nligne 2", //
		"URL;TYPE=WORK:https://example.com/jane", //
		"URL;TYPE=HOME:https://example.org/~jane", //
		"IMPP;X-SERVICE-TYPE=Jabber;TYPE=HOME:xmpp:jane@jabber.example.org", //
		"X-JABBER;TYPE=WORK:jane@jabber.example.com", //
		"BDAY:1980-04-01", //
		"X-ANNIVERSARY:2005-06-18", //
		"CATEGORIES:Friends,Work", //
		"CATEGORIES:Family", //
		"item1.X-ABRELATEDNAMES:John Doe", //
		"item1.X-ABLABEL:_$!<Spouse>!$_", //
		"item2.X-ABRELATEDNAMES:Joe Doe", //
		"item2.X-ABLABEL:_$!<Brother>!$_", //
		"X-UNKNOWN;X-PARAM=\"a:b\":kept as it is", //
		"PHOTO;TYPE=JPEG;ENCODING=b:" + android.util.Base64.encodeToString(JPEG, android.util.Base64.NO_WRAP), //
		"END:VCARD" };


	/**
	 * Registers the VCard profile once for the class, before parse asks ProfileFactory for an
	 * instance.
	 */
	@BeforeClass
	public static void registerProfile()
	{
		VCard.register();
	}


	/**
	 * The text as a server sends it: the long NOTE and the PHOTO folded, the second NOTE quoted printable with a soft line break, one label in mixed case.
	 */
	private static String serverText()
	{
		StringBuilder text = new StringBuilder();
		for (String line : LINES)
		{
			// The second NOTE is replaced whole by a hand-written quoted printable line with a
			// soft break; its =0D=0A reads back as a single \n, matching the decoded form kept in
			// LINES.
			if (line.startsWith("NOTE:Caf"))
			{
				text.append("NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9 au lait=0D=0A=\r\nligne 2\r\n");
				continue;
			}
			else if (line.startsWith("item2.X-ABLABEL"))
			{
				// Only the case of the name changes, so the written card must carry X-ABLABEL in
				// upper case to match LINES.
				line = line.replace("X-ABLABEL", "X-ABLabel");
			}
			text.append(ContentLine.foldLine(line, 75)).append("\r\n");
		}
		return text.toString();
	}


	private static VCard parse(String text) throws Exception
	{
		UnfoldingLineReader reader = new UnfoldingLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", MODE);
		return (VCard) ProfileFactory.getProfileInstance(reader, MODE);
	}


	@Test
	public void parsesAndWritesBackTheSameContent() throws Exception
	{
		String text = serverText();
		assertTrue("the input has folded lines", text.contains("\r\n "));

		VCard vcard = parse(text);

		assertEquals(2, vcard.getEntities("EMAIL").size());
		// Index 1 relies on entities keeping input order, since the second EMAIL is the WORK one.
		assertEquals(Email.TYPE_WORK, ((TextEntity) vcard.getEntities("EMAIL").get(1)).getType());
		assertEquals(Phone.TYPE_MOBILE, ((TextEntity) vcard.getEntities("TEL").get(0)).getType());
		assertEquals("Jane", ((StructuredTextEntity) vcard.getFirstEntity("N")).getData(1));
		// The escaped comma in the street component is unescaped and does not split the component.
		assertEquals("Side Road 2, Floor 3", ((StructuredTextEntity) vcard.getEntities("ADR").get(1)).getData(2));
		assertEquals(LONG_NOTE, ((TextEntity) vcard.getEntities("NOTE").get(0)).getData());
		assertEquals("Caf\u00e9 au lait\nligne 2", ((TextEntity) vcard.getEntities("NOTE").get(1)).getData());
		assertArrayEquals(new String[] { "Friends", "Work" }, ((TextListEntity) vcard.getFirstEntity("CATEGORIES")).getData(","));
		// The lookup by upper-case name finds the line that came in as X-ABLabel.
		assertEquals("item2", vcard.getEntities("X-ABLABEL").get(1).getGroupName());
		assertArrayEquals(JPEG, ((PhotoEntity) vcard.getFirstEntity("PHOTO")).getData());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		vcard.write(out);
		String written = new String(out.toByteArray(), "UTF-8");

		for (String physicalLine : written.split("\r\n"))
		{
			assertTrue(physicalLine, physicalLine.length() <= 77);
		}
		// The written bytes are unfolded with the same reader, so they are compared with LINES as
		// logical lines.
		UnfoldingLineReader reader = new UnfoldingLineReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8", MODE);
		List<String> lines = new ArrayList<String>();
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			lines.add(line);
		}
		// the quoted printable value comes back decoded, the label name in upper case
		assertEquals(Arrays.asList(LINES), lines);
	}


	@Test
	public void malformedLinesAreRejected() throws Exception
	{
		try
		{
			new ContentLine("EMAIL;TYPE=HOME jane@example.org", MODE);
			fail("a line without ':' was accepted");
		}
		catch (InvalidFormatException e)
		{
			// expected
		}
		try
		{
			// This BEGIN line has no colon, which fails the whole parse, unlike a malformed line
			// inside the card below.
			parse("BEGIN VCARD\r\nFN:x\r\nEND:VCARD\r\n");
			fail("a vCard without a valid BEGIN line was accepted");
		}
		catch (InvalidFormatException e)
		{
			// expected
		}

		// inside a vCard a malformed line is dropped and reading goes on
		VCard vcard = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nFN Jane\r\nEMAIL:jane@example.org\r\nEND:VCARD\r\n");
		assertEquals(0, vcard.getEntities("FN").size());
		assertEquals("jane@example.org", ((TextEntity) vcard.getFirstEntity("EMAIL")).getData());
	}


	@Test
	public void changedPartsAndBackslashesKeepTheirPlace() throws Exception
	{
		// Each \\\\ in the Java literal is one escaped backslash in the vCard text, which reads
		// back as a single backslash.
		VCard vcard = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;Ann;Dr.;\r\nNOTE:C:\\\\new\r\nCATEGORIES:C:\\\\new,Work\r\nEND:VCARD\r\n");
		StructuredTextEntity n = (StructuredTextEntity) vcard.getFirstEntity("N");
		n.setData(1, "Joan");
		// Setting component 1 leaves the others in place, including the empty fifth component from
		// the trailing semicolon.
		assertArrayEquals(new String[] { "Doe", "Joan", "Ann", "Dr.", "" }, n.getData());
		assertEquals("C:\\new", ((TextEntity) vcard.getFirstEntity("NOTE")).getData());
		assertArrayEquals(new String[] { "C:\\new", "Work" }, ((TextListEntity) vcard.getFirstEntity("CATEGORIES")).getData(","));
	}


	@Test
	public void imAddressWrittenTwiceIsRemovedWhole() throws Exception
	{
		// SYNC_IM is a static field, so it stays set for any later test in the same JVM.
		SyncAdapter.SYNC_IM = true;
		VCard remote = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nX-JABBER:jane@jabber.example.org\r\nEND:VCARD\r\n");
		VCard vcard = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nEND:VCARD\r\n");
		// The entity is built as a copy of one made from the parsed X-JABBER entity, then
		// committed to an empty card.
		VCardIMEntity im = new VCardIMEntity(new VCardIMEntity(remote.getFirstEntity("X-JABBER")));
		im.commit(vcard);
		// A single IM address gives two lines in all, across X-JABBER and IMPP.
		assertEquals(2, vcard.getEntities("X-JABBER").size() + vcard.getEntities("IMPP").size());
		im.remove();
		// After remove, committing again takes out both lines that the first commit wrote.
		im.commit(vcard);
		assertEquals(0, vcard.getEntities("X-JABBER").size() + vcard.getEntities("IMPP").size());
	}
}
