package org.dmfs.android.provider.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.util.Arrays;

import org.dmfs.carddav.CardDavAddressbookProvider;
import org.dmfs.carddav.authenticator.AddAddressbookActivity;
import org.dmfs.carddav.lib.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;


/**
 * The address book provider as the manifest declares it: books of a CardDAV account, their sync accounts, the authenticator and the sync forwarder of those
 * accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressbookProviderTest.ShadowSyncPending.class)
public class AddressbookProviderTest
{
	/**
	 * This order fixes the column order in every rows string: id, name, account name, account
	 * type, synced.
	 */
	private final static String[] COLUMNS = { "_id", "name", "_account_name", "_account_type", "synced" };

	private Application mContext;
	private ContentResolver mResolver;
	private AccountManager mAccountManager;
	private String mAuthority;
	private String mBookType;
	private Account mMaster;


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		mAccountManager = AccountManager.get(mContext);
		// The contacts stub takes the ContactsContract authority, so the Settings query below
		// reads what the provider wrote there.
		Robolectric.setupContentProvider(stubs.ContactsProvider.class, ContactsContract.AUTHORITY);
		mAuthority = mContext.getString(R.string.addressbook_authority);
		mBookType = mContext.getString(R.string.addressbook_account_type);
		mMaster = new Account("a@example.com", mContext.getString(R.string.account_type));
		// Books are inserted under this account; it is the only one of the app's type, so the
		// add-account screen also picks it.
		mAccountManager.addAccountExplicitly(mMaster, "", null);
	}


	@Test
	public void testInsertQueryUpdateAndReadBack() throws Exception
	{
		// Ids start at 0 in insertion order, so Work is 0 and Home is 1; the returned URI
		// addresses that single book.
		Uri work = mResolver.insert(books(mMaster), book("Work"));
		mResolver.insert(books(mMaster), book("Home"));

		Account workAccount = new Account("Work (a@example.com)", mBookType);
		assertEquals(Arrays.asList(workAccount, new Account("Home (a@example.com)", mBookType)),
			Arrays.asList(mAccountManager.getAccountsByType(mBookType)));
		assertEquals(String.format("0 Work Work (a@example.com) %1$s 1|1 Home Home (a@example.com) %1$s 1|", mBookType),
			rows(mResolver.query(books(mMaster), COLUMNS, null, null, null)));
		// A master account with no books gives an empty string, showing that queries are filtered
		// by the account in the URI.
		assertEquals("", rows(mResolver.query(books(new Account("b@example.com", mMaster.type)), COLUMNS, null, null, null)));

		// an update renames the book, ends its automatic sync and hides it in the contacts
		ContentValues update = new ContentValues();
		update.put("name", "Office");
		update.put("synced", 0);
		update.put("visible", 0);
		assertEquals(1, mResolver.update(work, update, null, null));
		assertEquals("0 Office Work (a@example.com) " + mBookType + " 0|", rows(mResolver.query(work, COLUMNS, null, null, null)));
		assertEquals("0|", rows(mResolver.query(ContactsContract.Settings.CONTENT_URI, new String[] { ContactsContract.Settings.UNGROUPED_VISIBLE },
			"account_name=? and account_type=?", new String[] { workAccount.name, mBookType }, null)));

		// a new provider instance reads the books back from its file
		idleBackgroundThreads();
		CardDavAddressbookProvider provider = Robolectric.buildContentProvider(CardDavAddressbookProvider.class).create().get();
		assertEquals(String.format("0 Office Work (a@example.com) %1$s 0|1 Home Home (a@example.com) %1$s 1|", mBookType),
			rows(provider.query(books(mMaster), COLUMNS, null, null, null)));
	}


	@Test
	public void testDeleteRemovesTheSyncAccount()
	{
		Uri work = mResolver.insert(books(mMaster), book("Work"));
		mResolver.insert(books(mMaster), book("Home"));

		// Ids are not renumbered after a delete: Home keeps id 1.
		assertEquals(1, mResolver.delete(work, null, null));
		assertEquals(Arrays.asList(new Account("Home (a@example.com)", mBookType)), Arrays.asList(mAccountManager.getAccountsByType(mBookType)));
		assertEquals("1 Home Home (a@example.com) " + mBookType + " 1|", rows(mResolver.query(books(mMaster), COLUMNS, null, null, null)));
	}


	@Test
	public void testInsertWithoutAccountIsRefused()
	{
		try
		{
			// Without account_name and account_type in the URI the insert is rejected with this
			// exact message.
			mResolver.insert(books(null), book("Work"));
			fail("insert without account accepted");
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("Account must be given in uri", e.getMessage());
		}
	}


	@Test
	public void testBookAccountUsesTheMasterAccount()
	{
		mResolver.insert(books(mMaster), book("Work"));
		Account workAccount = new Account("Work (a@example.com)", mBookType);

		// the auth token of a book account is the one of its master account
		mAccountManager.setAuthToken(mMaster, "carddav", "secret");
		Bundle token = new AddressBookAuthenticator(mContext).getAuthToken(null, workAccount, "carddav", null);
		assertEquals("secret", token.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(mMaster.name, token.getString(AccountManager.KEY_ACCOUNT_NAME));

		// a sync of a book account requests a sync of the master account
		new AddressbookSyncAdapter(mContext, true).onPerformSync(workAccount, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		// The shadow counts requests per account and authority; exactly one request must reach the
		// master account under the book authority.
		assertEquals(1, ShadowContentResolver.getStatus(mMaster, mAuthority).syncRequests);
	}


	@Test
	public void testAddAccountCreatesABook()
	{
		// addAccount does not create an account itself; it returns an intent in KEY_INTENT for the
		// screen that does.
		Bundle result = new AddressBookAuthenticator(mContext).addAccount(null, mBookType, null, null, null);
		Intent insert = result.getParcelable(AccountManager.KEY_INTENT);
		// resolved with the type of its data, as the platform does
		Intent typed = new Intent(insert).setDataAndType(insert.getData(), insert.resolveType(mContext));
		assertEquals(AddAddressbookActivity.class.getName(), mContext.getPackageManager().resolveActivity(typed, 0).activityInfo.name);

		AddAddressbookActivity activity = Robolectric.buildActivity(AddAddressbookActivity.class, insert).setup().get();
		((EditText) activity.findViewById(R.id.addressbook_name)).setText("Work");
		// With a name entered, OK inserts the book and finishes the screen, which gives the single
		// book account checked below.
		activity.onOkClick(null);

		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList(new Account("Work (a@example.com)", mBookType)), Arrays.asList(mAccountManager.getAccountsByType(mBookType)));
	}


	/**
	 * Robolectric has no isSyncPending: no sync runs here, so each requested sync stays pending.
	 */
	@Implements(ContentResolver.class)
	public static class ShadowSyncPending extends ShadowContentResolver
	{
		@Implementation
		protected static boolean isSyncPending(Account account, String authority)
		{
			// A null status means no sync was ever requested for that pair, which counts as not
			// pending.
			Status status = getStatus(account, authority);
			return status != null && status.syncRequests > 0;
		}
	}


	private Uri books(Account account)
	{
		Uri.Builder builder = AddressbookUris.AddressbooksUri.addressbooksUri(mAuthority).buildUpon();
		// With a null account no query parameters are added, which is how the refused insert is
		// produced.
		if (account != null)
		{
			builder.appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type);
		}
		return builder.build();
	}


	private static ContentValues book(String name)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		// New books start synced and visible, so both show as 1 until an update changes them.
		values.put("synced", 1);
		values.put("visible", 1);
		return values;
	}


	private static String rows(Cursor cursor)
	{
		StringBuilder result = new StringBuilder();
		while (cursor.moveToNext())
		{
			for (int i = 0; i < cursor.getColumnCount(); ++i)
			{
				result.append(i > 0 ? " " : "").append(cursor.getString(i));
			}
			result.append("|");
		}
		// The cursor is closed here, so callers pass a fresh query and never reuse it.
		cursor.close();
		return result.toString();
	}


	private static void idleBackgroundThreads()
	{
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			// Only background loopers are idled; the main looper is left alone.
			if (looper != Looper.getMainLooper())
			{
				shadowOf(looper).idle();
			}
		}
	}
}
