package com.taltevel.smoothsetup.services;

import android.accounts.Account;
import android.os.Bundle;
import android.os.RemoteException;

import com.taltevel.smoothsetup.model.BasicAccount;


/**
 * The implementation side of an {@link AccountService}.
 */
public interface AccountServiceBinder
{
	public BasicAccount createAccountInfo(Account account) throws RemoteException;


	/**
	 * Creates an account from the given bundle (keys <code>account</code> and <code>credentials</code>).
	 */
	public void addAccount(Bundle accountIntent);


	/**
	 * Base of the implementations.
	 */
	public static abstract class Stub implements AccountServiceBinder
	{
	}
}
