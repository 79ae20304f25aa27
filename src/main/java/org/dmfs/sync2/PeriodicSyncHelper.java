package org.dmfs.sync2;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;


/**
 * Requests syncs and registers or removes the periodic syncs of an account, for one authority or for all authorities the account syncs.
 */
public final class PeriodicSyncHelper
{
	private PeriodicSyncHelper()
	{
	}


	/**
	 * Registers a periodic sync of every authority the account syncs (replacing one with the same extras).
	 * 
	 * @param account
	 *            The {@link Account}.
	 * @param interval
	 *            The interval in milliseconds.
	 * @param extras
	 *            The extras of the periodic sync.
	 */
	public static void addPeriodicSync(Account account, long interval, Bundle extras)
	{
		for (String authority : authorities(account))
		{
			addPeriodicSync(account, interval, extras, authority);
		}
	}


	/**
	 * Registers a periodic sync of the given authority (replacing one with the same extras).
	 * 
	 * @param account
	 *            The {@link Account}.
	 * @param interval
	 *            The interval in milliseconds.
	 * @param extras
	 *            The extras of the periodic sync.
	 * @param authority
	 *            The authority to sync.
	 */
	public static void addPeriodicSync(Account account, long interval, Bundle extras, String authority)
	{
		ContentResolver.addPeriodicSync(account, authority, extras, interval / 1000);
	}


	/**
	 * Removes the periodic sync with the given extras of every authority the account syncs.
	 */
	public static void removePeriodicSync(Account account, Bundle extras)
	{
		for (String authority : authorities(account))
		{
			removePeriodicSync(account, extras, authority);
		}
	}


	/**
	 * Removes the periodic sync with the given extras of the given authority.
	 */
	public static void removePeriodicSync(Account account, Bundle extras, String authority)
	{
		ContentResolver.removePeriodicSync(account, authority, extras);
	}


	/**
	 * Requests a sync of every authority the account syncs.
	 */
	public static void requestSync(Account account, Bundle extras)
	{
		for (String authority : authorities(account))
		{
			ContentResolver.requestSync(account, authority, extras);
		}
	}


	/**
	 * Returns the authorities of the sync adapters for the account's type that are not switched off for the account.
	 */
	private static List<String> authorities(Account account)
	{
		List<String> result = new ArrayList<String>();
		for (SyncAdapterType adapter : ContentResolver.getSyncAdapterTypes())
		{
			if (account.type.equals(adapter.accountType) && ContentResolver.getIsSyncable(account, adapter.authority) != 0
				&& !result.contains(adapter.authority))
			{
				result.add(adapter.authority);
			}
		}
		return result;
	}
}
