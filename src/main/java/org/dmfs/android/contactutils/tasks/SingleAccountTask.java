package org.dmfs.android.contactutils.tasks;

import android.accounts.Account;
import android.content.Context;

import org.dmfs.android.contactutils.data.ContactsManager;
import org.dmfs.android.contactutils.utils.AccountUtils;

/**
 * This class implements a {@link Runnable} which processes the contacts of a particular account.
 * 
 */
public class SingleAccountTask extends CancellableTask
{
	Context context;
	private Account account;


	/**
	 * Creates a new {@linkplain SingleAccountTask}.
	 * 
	 * @param context
	 *            The Context in which this task will be run.
	 * @param account
	 *            The currently selected account.
	 */
	public SingleAccountTask(Context context, Account account)
	{
		this.context = context;
		this.account = account;
	}


	private void copyAccount()
	{
		ContactsManager manager = new ContactsManager(context);

		// fall back to the default account if the given one is incomplete
		manager.begin();
		// The copy and the clean-up below both fall back to the default account when the given one is
		// null or untyped.
		manager.copyAccount(account != null && account.type != null ? account : AccountUtils.defaultAccount, false);
		manager.cleanupAccount(account != null && account.type != null ? account : AccountUtils.defaultAccount);
		manager.finish();
	}


	@Override
	public void run()
	{
		// do the work
		copyAccount();

		// notify
		super.run();
	}

}
