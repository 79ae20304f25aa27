package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.settings.ServerSettings;


/**
 * Hands the token of an account to the HTTP layer. The token is loaded from the account's stored secret.
 *
 * @param <T>
 * 		The type of the token.
 */
public class AuthTokenLoader<T extends AuthToken> implements AuthenticationHandler, SecretProvider
{
	protected final T token;
	protected final Uri uri;


	public AuthTokenLoader(T token, Uri uri)
	{
		this.token = token;
		this.uri = uri;
	}


	@SuppressWarnings("unchecked")
	public AuthTokenLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, SecretException
	{
		SecretStore store = SecretStore.forType(context, uri.toString());
		if (store == null)
		{
			throw new SecretException("unknown secret type " + uri);
		}
		this.token = (T) store.getAuthToken(context, account);
		this.uri = uri;
	}


	public T getToken()
	{
		return token;
	}


	@Override
	public ServerSettings getServerSettings(Context context)
	{
		return token instanceof UserCredentialsAuthToken ? new Password((UserCredentialsAuthToken) token) : new ServerSettings(token);
	}


	@Override
	public boolean canAuthenticate()
	{
		return false;
	}


	@Override
	public void authenticate(Context context, Account account) throws SecretException, IOException
	{
		// the token is derived from the stored secret, there is nothing to renew
	}
}
