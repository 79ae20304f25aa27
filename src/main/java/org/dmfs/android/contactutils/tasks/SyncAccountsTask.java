package org.dmfs.android.contactutils.tasks;

import android.accounts.Account;
import android.content.Context;

import org.dmfs.android.contactutils.data.ContactsManager;
import org.dmfs.android.contactutils.utils.AccountUtils;

/**
 * This class implements a {@link Runnable} which copies all contacts from a set of accounts to another account.
 * 
 */
public class SyncAccountsTask extends CancellableTask
{
	Context context;
	Account[] accounts;
	Account account;
	boolean mergeEnabled;
	boolean keepSource;
	boolean waitForSync;
	boolean overridePhotos;


	public SyncAccountsTask(Context context, Account[] accounts, Account account, boolean enableMerge, boolean keepSource, boolean waitForSync,
		boolean overridePhotos)
	{
		this.context = context;
		this.accounts = accounts;
		this.account = account;
		mergeEnabled = enableMerge;
		this.keepSource = keepSource;
		this.waitForSync = waitForSync;
		this.overridePhotos = overridePhotos;

		// A null account or one without a type falls back to the default account; the other fields
		// keep the given values.
		if (account == null || account.type == null)
		{
			this.account = AccountUtils.defaultAccount;
		}
	}


	private void syncAccounts()
	{
		ContactsManager manager = new ContactsManager(context);

		// copies contacts from all (selected) accounts to the selected account
		manager.begin();
		manager.copyAccounts(accounts, account, mergeEnabled, keepSource, waitForSync, overridePhotos);
		// When sources are not kept, the destination is cleaned up after the copy but before
		// finish().
		if (!keepSource)
		{
			manager.cleanupAccount(account);
		}
		manager.finish();
	}


	@Override
	public void run()
	{
		// do the work
		syncAccounts();

		// notify
		super.run();
	}

}
