package com.taltevel.smoothsetup.services;

import android.accounts.Account;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.taltevel.smoothsetup.model.BasicAccount;


/**
 * The account service of this app, bound with action <code>com.taltevel.action.ACCOUNT_SERVICE</code> in this package. It tells the provider and services
 * of an account.
 */
public interface AccountService extends IInterface
{
	public BasicAccount getAccount(Account account) throws RemoteException;


	/**
	 * Creates the account the given bundle describes (keys <code>account</code> and <code>credentials</code>).
	 */
	public void addAccount(Bundle accountIntent) throws RemoteException;


	/**
	 * The binder of a local {@link AccountService}.
	 */
	public static abstract class Stub extends Binder implements AccountService
	{
		private static final String DESCRIPTOR = "com.taltevel.smoothsetup.services.AccountService";


		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}


		/**
		 * Returns the {@link AccountService} behind the given binder.
		 */
		public static AccountService asInterface(IBinder binder)
		{
			return binder == null ? null : (AccountService) binder.queryLocalInterface(DESCRIPTOR);
		}


		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
