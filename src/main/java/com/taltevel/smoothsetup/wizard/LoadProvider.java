package com.taltevel.smoothsetup.wizard;

import android.content.Context;
import android.content.Intent;

import com.taltevel.api.PingService;
import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.model.ParcelableAccount;
import com.taltevel.smoothsetup.utils.SimpleLoginRequest;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.android.services.binding.connections.ServiceBinder;


/**
 * Wizard step that loads the provider of a new account from the API (bound with action <code>com.taltevel.action.BIND_API</code>) and moves
 * on with an account of that provider whose id is the user name to suggest (empty if there is none).
 */
public final class LoadProvider implements FragmentFactory<SimpleLoginRequest>
{
	private final FragmentFactory<Account> mNext;


	public LoadProvider(FragmentFactory<Account> next)
	{
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, SimpleLoginRequest request)
	{
		return new StepMicroFragment<>(LoadProviderFragment.class, R.string.smoothsetup_wizard_title_loading, true, request, mNext);
	}


	@Override
	public Box<FragmentFactory<SimpleLoginRequest>> boxed()
	{
		return new StepBox<>(LoadProvider.class, mNext);
	}


	public static final class LoadProviderFragment extends LoadingStepFragment<SimpleLoginRequest, Account>
	{
		@Override
		protected Account load(Context context, SimpleLoginRequest request) throws Exception
		{
			ServiceBinder<PingService> binder = new ServiceBinder<PingService>(context,
				new Intent("com.taltevel.action.BIND_API").setPackage(context.getPackageName()));
			try
			{
				return new ParcelableAccount(request.username().value(""),
					binder.service(10000).provider(request.providerId()));
			}
			finally
			{
				binder.disconnect();
			}
		}
	}
}
