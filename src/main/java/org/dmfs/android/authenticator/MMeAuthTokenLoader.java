package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;


/**
 * {@link AuthTokenLoader} of accounts that log in to MMe; its token is an MMe token or, if the login failed, the user's credentials.
 */
public class MMeAuthTokenLoader extends AuthTokenLoader<AuthToken>
{
	public MMeAuthTokenLoader(AuthToken token, Uri uri)
	{
		super(token, uri);
	}


	public MMeAuthTokenLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, SecretException
	{
		super(context, account, uri);
	}
}
