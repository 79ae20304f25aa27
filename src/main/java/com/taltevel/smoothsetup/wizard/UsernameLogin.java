package com.taltevel.smoothsetup.wizard;

import android.content.Context;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.model.ParcelableAccount;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;


/**
 * Wizard step that asks for the user name of a new account of a provider and moves on with the account. It gets an account whose id
 * is the user name to suggest (empty if there is none).
 */
public final class UsernameLogin implements FragmentFactory<Account>
{
	private final FragmentFactory<Account> mNext;


	public UsernameLogin(FragmentFactory<Account> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, Account account)
	{
		return new StepMicroFragment<>(UsernameLoginFragment.class, R.string.smoothsetup_wizard_title_username, false, account, mNext);
	}


	@Override
	public Box<FragmentFactory<Account>> boxed()
	{
		return new StepBox<>(UsernameLogin.class, mNext);
	}


	public static final class UsernameLoginFragment extends InputStepFragment<Account>
	{
		@Override
		protected int prompt()
		{
			return R.string.smoothsetup_prompt_username;
		}


		@Override
		protected boolean password()
		{
			return false;
		}


		@Override
		protected String initialValue(Account account)
		{
			return account.getAccountId();
		}


		@Override
		protected Object result(Account account, String username)
		{
			return new ParcelableAccount(username, account.getProvider());
		}
	}
}
