package com.taltevel.smoothsetup.utils;

import org.dmfs.android.microwizard.box.Boxable;
import org.dmfs.g.f.a.UserCredentials;

import com.taltevel.smoothsetup.model.Account;


/**
 * An {@link Account} together with the credentials the user entered for it.
 */
public interface AccountDetails extends Boxable<AccountDetails>
{
	public Account getAccount();


	/**
	 * The user name and password.
	 */
	public UserCredentials getAccountInfo();
}
