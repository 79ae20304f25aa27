/*
 * Wizard step that asks for a password and passes on the account together with credentials made
 * from the account id and the typed text. It uses the input step with the password input type, and
 * the field starts empty.
 */
package com.taltevel.smoothsetup.wizard;

import android.content.Context;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.utils.AccountDetails;
import com.taltevel.smoothsetup.utils.BasicAccountDetails;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.g.f.a.UserCredentials;


/**
 * Wizard step that asks for the password of an account and moves on with the account and its credentials (account id and password).
 */
public final class EnterPassword implements FragmentFactory<Account>
{
	private final FragmentFactory<AccountDetails> mNext;


	public EnterPassword(FragmentFactory<AccountDetails> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, Account account)
	{
		return new StepMicroFragment<>(EnterPasswordFragment.class, R.string.smoothsetup_wizard_title_password, false, account, mNext);
	}


	@Override
	public Box<FragmentFactory<Account>> boxed()
	{
		return new StepBox<>(EnterPassword.class, mNext);
	}


	public static final class EnterPasswordFragment extends InputStepFragment<Account>
	{
		@Override
		protected int prompt()
		{
			return R.string.smoothsetup_prompt_password;
		}


		@Override
		protected boolean password()
		{
			// True makes the input step mask the text and keep it untrimmed, so "  pw " reaches
			// result with its spaces.
			return true;
		}


		@Override
		protected String initialValue(Account account)
		{
			// The field starts empty; when the view is recreated with saved state, the input step
			// leaves the text alone.
			return "";
		}


		@Override
		protected Object result(final Account account, final String password)
		{
			// Reached only with a non-empty value, since the input step ignores empty input.
			return new BasicAccountDetails(account, new UserCredentials()
			{
				@Override
				public CharSequence a()
				{
					// a() gives the account id and b() the password that was entered.
					return account.getAccountId();
				}


				@Override
				public CharSequence b()
				{
					return password;
				}
			});
		}
	}
}
