/*
 * Wizard loading step that turns a system account into the wizard's own account type. It binds to
 * this app's account service and asks it for the account's provider. It then passes on a
 * ParcelableAccount built from the account name and that provider, and releases the connection
 * either way.
 */
package com.taltevel.smoothsetup.wizard;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.model.ParcelableAccount;
import com.taltevel.smoothsetup.services.AccountService;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.android.services.binding.connections.ServiceBinder;


/**
 * Wizard step that loads the provider of an existing account from the account service and moves on with the account.
 */
public final class LoadAccount implements FragmentFactory<Account>
{
	/**
	 * The next step takes the wizard's own Account type, not the android.accounts.Account this
	 * step receives.
	 */
	private final FragmentFactory<com.taltevel.smoothsetup.model.Account> mNext;


	public LoadAccount(FragmentFactory<com.taltevel.smoothsetup.model.Account> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, Account account)
	{
		return new StepMicroFragment<>(LoadAccountFragment.class, R.string.smoothsetup_wizard_title_loading, true, account, mNext);
	}


	@Override
	public Box<FragmentFactory<Account>> boxed()
	{
		return new StepBox<>(LoadAccount.class, mNext);
	}


	public static final class LoadAccountFragment extends LoadingStepFragment<Account, com.taltevel.smoothsetup.model.Account>
	{
		@Override
		protected com.taltevel.smoothsetup.model.Account load(Context context, Account account) throws Exception
		{
			ServiceBinder<AccountService> binder = new ServiceBinder<AccountService>(context,
				new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName()), AccountService.Stub::asInterface);
			try
			{
				// Only the provider of the returned BasicAccount is used; its name is ignored.
				BasicAccount basicAccount = binder.service(10000).getAccount(account);
				// The id comes from the system account's name, so an account named N yields the
				// account id N.
				return new ParcelableAccount(account.name, basicAccount.getProvider());
			}
			finally
			{
				// Released in finally, whether getAccount returns or throws.
				binder.disconnect();
			}
		}
	}
}
