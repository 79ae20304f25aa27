package org.dmfs.android.provider.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.support.v4.util.SparseArrayCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * The address book list is written and read back as the provider keeps it in its file; entries without a key are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookSchemaTest
{
	@Test
	public void testWriteAndReadBack() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("account_name", "book");
		values.put("account_type", "org.dmfs.addressbook");
		values.put("_id", "7");
		values.put("name", "Friends");
		values.putNull("color");
		Account sync = new Account("user", "org.dmfs.account.test");
		SparseArrayCompat<AddressBook> books = new SparseArrayCompat<AddressBook>();
		AddressBook book = AddressBook.fromLegacyAccount(sync, values);
		books.put(book.id, book);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SerializerContext context = new SerializerContext(Encoding.DEFAULT);
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(context, out, "UTF-8");
		serializer.serialize(context, AddressbookSchema.ADDRESSBOOKS_ELEMENT, books);

		SparseArrayCompat<AddressBook> read = read(out.toString("UTF-8"));
		AddressBook result = read.get(7);
		assertEquals(sync, result.syncAccount);
		assertEquals(new Account("book", "org.dmfs.addressbook"), result.bookAccount);
		assertFalse(result.isLocalOnly());
		MatrixCursor cursor = new MatrixCursor(new String[] { "name", "color" });
		result.fillCursorRow(new String[] { "name", "color" }, cursor.newRow());
		cursor.moveToFirst();
		assertEquals("Friends", cursor.getString(0));
		assertNull(cursor.getString(1));
	}


	@Test
	public void testEntryWithoutKey() throws Exception
	{
		try
		{
			read("<addressbooks xmlns=\"http://dmfs.org/ns/addressbookprovider\"><addressbook id=\"1\"><values><entry>x</entry></values></addressbook></addressbooks>");
			fail("entry without key accepted");
		}
		catch (ParserException e)
		{
			assertEquals("An entry must have a key.", e.getMessage());
		}
	}


	private SparseArrayCompat<AddressBook> read(String xml) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		XmlObjectPull pull = new XmlObjectPull(parser);
		pull.useContext(Encoding.DEFAULT);
		return pull.pull(AddressbookSchema.ADDRESSBOOKS_ELEMENT, null, new ParserContext());
	}
}
