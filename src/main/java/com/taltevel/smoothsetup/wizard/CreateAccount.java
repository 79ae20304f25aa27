/*
 * Wizard loading step that hands an account and its credentials to this app's account service,
 * then passes the same details on. It binds by action within the app's own package and puts the
 * account and a parcelable copy of the credentials into a bundle under the keys account and
 * credentials. It then calls addAccount and disconnects afterwards.
 */
package com.taltevel.smoothsetup.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.services.AccountService;
import com.taltevel.smoothsetup.utils.AccountDetails;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.android.services.binding.connections.ServiceBinder;


/**
 * Wizard step that hands the account and its credentials to the account service, which creates the account (or stores its new
 * credentials), then moves on.
 */
public final class CreateAccount implements FragmentFactory<AccountDetails>
{
	private final FragmentFactory<AccountDetails> mNext;


	public CreateAccount(FragmentFactory<AccountDetails> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, AccountDetails details)
	{
		return new StepMicroFragment<>(CreateAccountFragment.class, R.string.smoothsetup_wizard_title_creating, true, details, mNext);
	}


	@Override
	public Box<FragmentFactory<AccountDetails>> boxed()
	{
		return new StepBox<>(CreateAccount.class, mNext);
	}


	public static final class CreateAccountFragment extends LoadingStepFragment<AccountDetails, AccountDetails>
	{
		@Override
		protected AccountDetails load(Context context, AccountDetails details) throws Exception
		{
			// setPackage limits the match to this app's package, and asInterface turns the
			// returned binder into the service.
			ServiceBinder<AccountService> binder = new ServiceBinder<AccountService>(context,
				new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName()), AccountService.Stub::asInterface);
			try
			{
				Bundle accountIntent = new Bundle();
				accountIntent.putParcelable("account", details.getAccount());
				// Bundles hold only parcelables, so the credentials are wrapped; the account is
				// already parcelable.
				accountIntent.putParcelable("credentials", new com.taltevel.smoothsetup.utils.usercredentials.Parcelable(details.getAccountInfo()));
				// service(10000) waits for the connection, within that limit, before addAccount is
				// called.
				binder.service(10000).addAccount(accountIntent);
				return details;
			}
			finally
			{
				// Runs whether the call succeeds or throws, so the connection is always released.
				binder.disconnect();
			}
		}
	}
}
