package com.taltevel.icloud.wizard;

import android.content.Context;

import com.taltevel.icloud.microfragments.ApproveAuthorizationMicroFragment;
import com.taltevel.smoothsetup.utils.AccountDetails;
import com.taltevel.smoothsetup.wizard.StepBox;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;


/**
 * Wizard step that checks how the entered credentials sign in ({@link ApproveAuthorizationMicroFragment}) and moves on with the credentials
 * labelled accordingly.
 */
public final class VerifyLogin implements FragmentFactory<AccountDetails>
{
	private final FragmentFactory<AccountDetails> mNext;


	public VerifyLogin(FragmentFactory<AccountDetails> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, AccountDetails details)
	{
		return new ApproveAuthorizationMicroFragment(details, mNext);
	}


	@Override
	public Box<FragmentFactory<AccountDetails>> boxed()
	{
		return new StepBox<>(VerifyLogin.class, mNext);
	}
}
