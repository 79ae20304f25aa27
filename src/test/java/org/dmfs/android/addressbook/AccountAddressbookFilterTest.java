/*
 * Checks that AccountAddressbookFilter keeps only the address book whose master account matches
 * both name and type. The filter wraps a FilteredIterable over all rows of an
 * AddressbookProviderQuery. The nested Books provider is registered under AUTHORITY and answers
 * every query with the same three rows, built for whatever projection is asked. The test opens the
 * filtered iterator, reads the one expected row, checks that nothing follows, and closes the
 * iterator in a finally block.
 */
package org.dmfs.android.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.android.cursors.projections.MultiProjection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The address book of a master account is found among the rows of the address-book provider, as photo sync and the address-book authenticator look it
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAddressbookFilterTest
{
	/**
	 * Authority under which Robolectric registers Books; the client and the query are both bound
	 * to it, so the three uses must agree.
	 */
	private final static String AUTHORITY = "org.dmfs.test.addressbooks";


	/**
	 * Stands for the address-book provider (which keeps its books in XML): one row per book, the master account in _account_name/_account_type.
	 */
	public static class Books extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}


		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Columns follow the caller's projection, so rows are filled by column name, not
			// position. The rows differ so that only one matches the test account: the third
			// shares the master name "work" but has another master type, and the second has the
			// right type but another name.
			MatrixCursor cursor = new MatrixCursor(projection);
			addRow(cursor, projection, "work", "org.dmfs.carddav.account", "work (a@example.com)", "org.dmfs.addressbook");
			addRow(cursor, projection, "home", "org.dmfs.carddav.account", "home (b@example.com)", "org.dmfs.addressbook");
			addRow(cursor, projection, "work", "other.type", "work (c@example.com)", "org.dmfs.addressbook");
			return cursor;
		}


		/**
		 * Fills one row in projection order: each known column gets its argument, and any column
		 * outside the four known names gets null, so any projection still yields a full-width row.
		 */
		private static void addRow(MatrixCursor cursor, String[] projection, String master, String masterType, String book, String bookType)
		{
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection)
			{
				row.add("_account_name".equals(column) ? master : "_account_type".equals(column) ? masterType : "account_name".equals(column) ? book
					: "account_type".equals(column) ? bookType : null);
			}
		}


		@Override
		public String getType(Uri uri)
		{
			return null;
		}


		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}


		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}


		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}


	@Test
	public void testFindsTheBookOfTheAccount() throws Exception
	{
		// The provider must be registered before the client is acquired, or the resolver has
		// nothing to hand out for AUTHORITY.
		Robolectric.setupContentProvider(Books.class, AUTHORITY);
		ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(AUTHORITY);

		// The projection carries the master-account columns next to the book columns. Of the three
		// rows only the first has master "work" with type org.dmfs.carddav.account, so exactly one
		// row should pass.
		CursorIterator<Row> books = new FilteredIterable<>(new AccountAddressbookFilter(new Account("work", "org.dmfs.carddav.account")),
			new org.dmfs.android.e.g.AllRows<>(new AddressbookProviderQuery(client, AUTHORITY), new MultiProjection<>("account_name", "account_type",
				"_account_name", "_account_type"))).open();
		try
		{
			Row book = books.next();
			assertEquals("work (a@example.com)", book.values().data("account_name", s -> s).value());
			// A second match, for example the third row if only the master name were compared,
			// fails here.
			assertFalse(books.hasNext());
		}
		finally
		{
			// Runs even when an assertion above fails, so the iterator is always closed.
			books.close();
		}
	}
}
