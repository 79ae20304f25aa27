package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;


/**
 * {@link AuthTokenLoader} of client certificate accounts.
 */
public class ClientCertAuthTokenLoader extends AuthTokenLoader<ClientCertAuthToken>
{
	public ClientCertAuthTokenLoader(ClientCertAuthToken token, Uri uri)
	{
		super(token, uri);
	}


	public ClientCertAuthTokenLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, SecretException
	{
		super(context, account, uri);
	}
}
