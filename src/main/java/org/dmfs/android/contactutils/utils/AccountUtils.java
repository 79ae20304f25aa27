package org.dmfs.android.contactutils.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the accounts that hold contacts.
 */
public final class AccountUtils
{
	/**
	 * Stands for the contacts stored on the device without an account (account name and type <code>null</code> in the contacts provider).
	 */
	public static Account localAccount = new Account("local", "org.dmfs.android.contactutils.LOCAL");

	/**
	 * The account to copy into when none is given.
	 */
	public static Account defaultAccount = localAccount;


	private AccountUtils()
	{
	}


	/**
	 * Returns all accounts with contacts (the local account if it holds any, every account if <code>hideEmpty</code>) of the given types (all
	 * if <code>null</code>), but <code>ignored</code>.
	 */
	public static ArrayList<AccountInfo> getAccounts(Context context, Account ignored, String[] accountTypes, boolean hideEmpty)
	{
		return getAccounts(context, ignored, accountTypes, false, hideEmpty);
	}


	/**
	 * Returns the accounts of the given types (all if <code>null</code>) whose contacts can be written, the local account included if no
	 * types are given.
	 */
	public static ArrayList<AccountInfo> getAccounts(Context context, String[] accountTypes)
	{
		return getAccounts(context, null, accountTypes, true, false);
	}


	private static ArrayList<AccountInfo> getAccounts(Context context, Account ignored, String[] accountTypes, boolean writableOnly,
		boolean hideEmpty)
	{
		Set<String> contactTypes = new HashSet<String>();
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			if (ContactsContract.AUTHORITY.equals(type.authority) && (type.supportsUploading() || !writableOnly))
			{
				contactTypes.add(type.accountType);
			}
		}
		Map<String, AuthenticatorDescription> authenticators = new HashMap<String, AuthenticatorDescription>();
		for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes())
		{
			authenticators.put(authenticator.type, authenticator);
		}

		List<Account> accounts = new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccounts()));
		if (accountTypes == null)
		{
			accounts.add(localAccount);
		}
		ArrayList<AccountInfo> result = new ArrayList<AccountInfo>();
		for (Account account : accounts)
		{
			boolean local = localAccount.equals(account);
			if (account.equals(ignored) || !local && !contactTypes.contains(account.type) || accountTypes != null
				&& !Arrays.asList(accountTypes).contains(account.type))
			{
				continue;
			}
			AccountInfo info = new AccountInfo();
			info.account = account;
			info.displayName = account.name;
			info.authenticator = authenticators.get(account.type);
			if (info.authenticator != null)
			{
				info.icon = context.getPackageManager().getDrawable(info.authenticator.packageName, info.authenticator.iconId, null);
			}
			info.contactCount = countContacts(context, account);
			if (writableOnly || info.contactCount > 0 || !local && !hideEmpty)
			{
				result.add(info);
			}
		}
		return result;
	}


	private static int countContacts(Context context, Account account)
	{
		List<String> args = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
			RawContacts.DELETED + "=0 AND " + selection(account, args), args.toArray(new String[0]), null);
		if (cursor == null)
		{
			return 0;
		}
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Returns the selection of the rows of <code>account</code> in the contacts provider and adds its arguments to <code>args</code>.
	 */
	public static String selection(Account account, List<String> args)
	{
		if (localAccount.equals(account))
		{
			return RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.ACCOUNT_TYPE + " IS NULL";
		}
		args.add(account.name);
		args.add(account.type);
		return RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
	}
}
