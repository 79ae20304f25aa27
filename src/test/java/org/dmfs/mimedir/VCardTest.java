/*
 * Parses vCard text through the component registry with a flags value, writes it back and re-reads
 * it, checking names, typed phones, email, address, photo bytes and line folding. Further cases
 * check backslash escapes, malformed input, unknown components and properties, and how phone types
 * and labels survive a round trip through ContactPhone.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.dmfs.contacts.entities2.ContactPhone;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * A vCard is read from folded content lines into its properties and written back with the same meaning.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardTest
{
	/**
	 * Eighty bytes of a fixed pattern (i * 7 truncated to a byte) with the first two replaced; the
	 * round trip must return them byte for byte.
	 */
	private final static byte[] PHOTO = new byte[80];

	static
	{
		for (int i = 0; i < PHOTO.length; ++i)
		{
			PHOTO[i] = (byte) (i * 7);
		}
		PHOTO[0] = (byte) 0xff;
		PHOTO[1] = (byte) 0xd8;
	}

	/**
	 * The 80 photo bytes give 108 Base64 characters, folded after the first 60 with CRLF and a
	 * space; the FN line is folded too, and its continuation keeps one space.
	 */
	private final static String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;John;Quincy;;\r\nFN:John Quincy\r\n  Doe\r\n"
		+ "TEL;TYPE=CELL:+49 30 123\r\nTEL;TYPE=WORK,FAX:+49 30 456\r\nitem1.TEL:+49 30 789\r\nitem1.X-ABLABEL:_$!<Assistant>!$_\r\n"
		+ "EMAIL;TYPE=INTERNET,HOME:john@example.com\r\nADR;TYPE=WORK:;;Main Street 1\\, Floor 2;Berlin;;10115;Germany\r\n"
		+ "PHOTO;ENCODING=b;TYPE=JPEG:" + android.util.Base64.encodeToString(PHOTO, android.util.Base64.NO_WRAP).replaceAll("(.{60})", "$1\r\n ")
		+ "\r\nEND:VCARD\r\n";


	private static VCard parse(String card, int flags) throws Exception
	{
		// Registers the vCard component so the registry can build it; each parse call repeats it.
		VCard.registerComponent();
		return (VCard) ComponentRegistry.parse(new EntityDefinition(new ByteArrayInputStream(card.getBytes("UTF-8")), "UTF-8", flags), flags);
	}


	@Test
	public void testReadWriteRead() throws Exception
	{
		VCard card = parse(CARD, 0x1f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.writeTo(out);
		String written = out.toString("UTF-8");
		for (String line : written.split("\r\n"))
		{
			// Written lines are folded to at most 75 characters, the photo line included.
			assertTrue(line, line.length() <= 75);
		}

		// The same checks run on the parsed card and on the card re-read from its own output.
		for (VCard c : new VCard[] { card, parse(written, 0x1f) })
		{
			assertEquals("John Quincy Doe", ((TextEntity) c.getProperty("FN")).getText());
			assertArrayEquals(new String[] { "Doe", "John", "Quincy", "", "" }, ((StructuredTextEntity) c.getProperty("N")).getComponents());
			assertEquals(2, ((TextEntity) c.getProperties("TEL").get(0)).getTypeIndex()); // mobile
			assertEquals(4, ((TextEntity) c.getProperties("TEL").get(1)).getTypeIndex()); // work fax
			// The item1. prefix is kept as the property's group.
			assertEquals("item1", c.getProperties("TEL").get(2).getGroup());
			assertEquals(1, ((TextEntity) c.getProperty("EMAIL")).getTypeIndex()); // home
			StructuredTextEntity adr = (StructuredTextEntity) c.getProperty("ADR");
			assertEquals("Main Street 1, Floor 2", adr.getComponent(2));
			assertEquals(2, adr.getTypeIndex()); // work
			assertArrayEquals(PHOTO, ((PhotoEntity) c.getProperty("PHOTO")).getImageData());
			// The source has no PRODID, yet each card holds exactly one, so the second round does
			// not add another.
			assertEquals(1, c.getProperties("PRODID").size());
		}
	}


	@Test
	public void testEscapedBackslashBeforeN() throws Exception
	{
		// an escaped backslash followed by "n" is a backslash and an "n", not a line break
		VCard card = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nNOTE:C:\\\\new folder\\nnext line\r\nADR:;;C:\\\\new;Berlin;;;\r\n"
			+ "CATEGORIES:C:\\\\new,work\r\nEND:VCARD\r\n", 0x1f);
		assertEquals("C:\\new folder\nnext line", ((TextEntity) card.getProperty("NOTE")).getText());
		// The same escape rules apply inside structured and comma-separated values, where only an
		// unescaped comma splits the values.
		assertEquals("C:\\new", ((StructuredTextEntity) card.getProperty("ADR")).getComponent(2));
		assertArrayEquals(new String[] { "C:\\new", "work" }, ((TextListEntity) card.getProperty("CATEGORIES")).getValues(","));
	}


	@Test
	public void testErrors() throws Exception
	{
		try
		{
			// A content line without a colon makes the parse fail.
			parse("BEGIN:VCARD\r\nVERSION:3.0\r\nthis line has no value\r\nEND:VCARD\r\n", 0x1f);
			fail("malformed line accepted");
		}
		catch (MimeDirException e)
		{
			// expected
		}
		try
		{
			// An unknown top-level component fails even with 0x1f, while an unknown nested one is
			// kept further below.
			parse("BEGIN:VFOO\r\nEND:VFOO\r\n", 0x1f);
			fail("unknown component accepted");
		}
		catch (MimeDirException e)
		{
			// expected
		}
		try
		{
			// 0x0f lacks bit 16, so the unknown X-FOO property fails, with EntityNotFoundException
			// as the cause.
			parse("BEGIN:VCARD\r\nX-FOO:bar\r\nEND:VCARD\r\n", 0x0f);
			fail("unknown property accepted without flag 16");
		}
		catch (MimeDirException e)
		{
			assertTrue(e.getCause() instanceof EntityNotFoundException);
		}
		// flag 16 keeps unknown properties and components
		VCard card = parse("BEGIN:VCARD\r\nX-FOO:bar\r\nBEGIN:X-THING\r\nA:b\r\nEND:X-THING\r\nEND:VCARD\r\n", 0x1f);
		assertEquals("X-FOO:bar", card.getProperty("X-FOO").toString());
		assertTrue(card.toString().contains("BEGIN:X-THING\r\nA:b\r\nEND:X-THING\r\n"));
		// Empty input yields null rather than an exception.
		assertNull(parse("", 0x1f));
	}


	@Test
	public void testPhoneTypesAndLabels() throws Exception
	{
		VCard card = parse("BEGIN:VCARD\r\nitem1.TEL;TYPE=WORK:+49 30 1\r\nitem1.X-ABLABEL:_$!<Assistant>!$_\r\nTEL;TYPE=X-SATELLITE:2\r\nEND:VCARD\r\n",
			0x1f);
		ContactPhone assistant = new ContactPhone(card.getProperties("TEL").get(0));
		// The label is matched by hand here; its group item1 ties it to the first TEL.
		assistant.loadLabel((TextEntity) card.getProperty("X-ABLABEL"));
		ContactPhone satellite = new ContactPhone(card.getProperties("TEL").get(1));
		assertEquals(19, assistant.getType());
		assertEquals(0, satellite.getType());
		// An X- type maps to type 0, with the rest of the name kept as its label.
		assertEquals("SATELLITE", satellite.getLabel());

		// written to a new card and read back
		VCard out = new VCard(0x1f);
		// Each copy writes its TEL to the new card; the re-read card holds two X-ABLABEL entries,
		// one for each phone.
		new ContactPhone(assistant).applyToCard(out);
		new ContactPhone(satellite).applyToCard(out);
		card = parse(out.toString(), 0x1f);
		assertEquals(2, card.getProperties("X-ABLABEL").size());
		for (int i = 0; i < 2; ++i)
		{
			ContactPhone phone = new ContactPhone(card.getProperties("TEL").get(i));
			for (PropertyWrapper label : card.getProperties("X-ABLABEL"))
			{
				// Labels are paired with phones by group name, as the writer grouped them.
				if (label.getGroup().equals(card.getProperties("TEL").get(i).getGroup()))
				{
					phone.loadLabel((TextEntity) label);
				}
			}
			// After the round trip the assistant phone keeps type 19 with no custom label, and the
			// satellite phone keeps type 0 with its label.
			assertEquals(i == 0 ? 19 : 0, phone.getType());
			assertEquals(i == 0 ? null : "SATELLITE", phone.getLabel());
		}
	}
}
