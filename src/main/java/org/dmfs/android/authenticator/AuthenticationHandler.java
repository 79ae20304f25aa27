package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;


/**
 * Authenticates an account again after its token was refused.
 */
public interface AuthenticationHandler
{
	/**
	 * Returns whether {@link #authenticate(Context, Account)} can get a new token without the user.
	 */
	public boolean canAuthenticate();


	/**
	 * Authenticates the given account again.
	 */
	public void authenticate(Context context, Account account) throws SecretException, IOException;
}
