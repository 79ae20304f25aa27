/*
 * Android service whose binder is an AccountService.Stub that forwards each call to an
 * AccountServiceBinder. The factory makes that delegate once, in onCreate, and every binder handed
 * out by onBind shares it.
 */
package com.taltevel.smoothsetup.services.delegating;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountService;
import com.taltevel.smoothsetup.services.AccountServiceBinder;


/**
 * A {@link Service} that serves an {@link AccountService} through the {@link AccountServiceBinder} its factory creates.
 */
public abstract class DelegatingAccountService extends Service
{
	/**
	 * Creates the {@link AccountServiceBinder} of the service.
	 */
	public interface AccountServiceFactory
	{
		public AccountServiceBinder createAuthenticator(Context context);
	}


	private final AccountServiceFactory mFactory;
	/**
	 * Set in onCreate, which the system runs before onBind, so the stub's calls find it set.
	 */
	private AccountServiceBinder mAccountServiceBinder;


	public DelegatingAccountService(AccountServiceFactory factory)
	{
		mFactory = factory;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		mAccountServiceBinder = mFactory.createAuthenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// A new stub is made for each bind. Its constructor attaches it under the interface
		// descriptor, so AccountService.Stub.asInterface finds it for clients in this process.
		return new AccountService.Stub()
		{
			@Override
			public BasicAccount getAccount(Account account) throws RemoteException
			{
				return mAccountServiceBinder.createAccountInfo(account);
			}


			@Override
			public void addAccount(Bundle accountIntent)
			{
				mAccountServiceBinder.addAccount(accountIntent);
			}
		};
	}
}
