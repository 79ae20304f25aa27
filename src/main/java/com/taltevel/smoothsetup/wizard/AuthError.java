/*
 * Wizard step that shows an authentication error message for an account; its button passes the
 * same account on to the next step. boxed keeps the class and the next step, so the step can be
 * rebuilt.
 */
package com.taltevel.smoothsetup.wizard;

import android.content.Context;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.model.Account;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;


/**
 * Wizard step that tells the server refused the password of an account, then moves on with the account.
 */
public final class AuthError implements FragmentFactory<Account>
{
	private final FragmentFactory<Account> mNext;


	public AuthError(FragmentFactory<Account> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, Account account)
	{
		// Builds the step from the fragment class, the error title, the account and the next step.
		return new StepMicroFragment<>(AuthErrorFragment.class, R.string.smoothsetup_wizard_title_authentication_error, false, account, mNext);
	}


	@Override
	public Box<FragmentFactory<Account>> boxed()
	{
		return new StepBox<>(AuthError.class, mNext);
	}


	public static final class AuthErrorFragment extends MessageStepFragment<Account>
	{
		@Override
		protected String message(Account account)
		{
			// The account id fills the placeholder of the message string.
			return getString(R.string.smoothsetup_auth_error_message, account.getAccountId());
		}


		@Override
		protected int button()
		{
			return R.string.smoothsetup_button_next;
		}


		@Override
		protected void onButton(Account account)
		{
			// The next step gets the very account this step received.
			forward(step().next(getActivity(), account));
		}
	}
}
