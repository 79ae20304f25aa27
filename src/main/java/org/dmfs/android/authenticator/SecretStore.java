package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;


/**
 * Loads the secret of an account and turns it into tokens. There is one store per auth token type, the type an account uses is kept in its
 * <code>authtoken_type</code> user data. The secret itself is stored as the account's password, in the form {@link StoredSecret#toString()} returns.
 */
public abstract class SecretStore
{
	/**
	 * The auth token type of this store.
	 */
	protected final Uri uri;


	public SecretStore(Context context, Uri resourceUrl)
	{
		this.uri = resourceUrl;
	}


	/**
	 * Returns the {@link SecretStore} of the given auth token type, like <code>password:</code>, <code>clientcert:</code>, <code>anonymous:</code>, <code>mmeauthtoken:</code> or an OAuth2 service URI.
	 *
	 * @param context
	 * 		A {@link Context}.
	 * @param authTokenType
	 * 		The auth token type.
	 *
	 * @return The {@link SecretStore} or <code>null</code> if the type is unknown.
	 */
	public static SecretStore forType(Context context, String authTokenType)
	{
		if (authTokenType == null)
		{
			return null;
		}
		Uri uri = Uri.parse(authTokenType);
		String scheme = uri.getScheme();
		if ("password".equals(scheme))
		{
			return new UserCredentials(context, uri);
		}
		if ("clientcert".equals(scheme))
		{
			return new ClientCert(context, uri);
		}
		if ("anonymous".equals(scheme))
		{
			return new Anonymous(context, uri);
		}
		if ("mmeauthtoken".equals(scheme))
		{
			return new MMeAuthToken(context, uri);
		}
		if (uri.getAuthority() != null)
		{
			// an OAuth2 service URI
			try
			{
				return new OAuth2(context, uri);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("can't create the OAuth2 service details provider", e);
			}
		}
		return null;
	}


	/**
	 * Returns the raw stored secret of the given account.
	 */
	protected String getSecretJson(Context context, Account account)
	{
		return AccountManager.get(context).getPassword(account);
	}


	/**
	 * Returns a {@link SecretProvider} for the given secret, e.g. to check a new password before it's stored.
	 */
	public SecretProvider getSecretProvider(Context context, StoredSecret secret) throws SecretException
	{
		return getLoader(context, secret);
	}


	public abstract String getLabel(Context context);


	public abstract AuthTokenLoader<? extends AuthToken> getLoader(Context context, AuthToken token);


	protected abstract AuthToken getAuthToken(Context context, Account account) throws SecretException;


	protected abstract AuthToken getAuthToken(Context context, StoredSecret storedSecret) throws SecretException;


	/**
	 * Returns the {@link AuthTokenLoader} of the given account. It's also the account's {@link SecretProvider} and {@link AuthenticationHandler}.
	 */
	public abstract AuthTokenLoader getLoader(Context context, Account account) throws AuthenticatorException, IOException, SecretException;


	public abstract AuthTokenLoader<? extends AuthToken> getLoader(Context context, StoredSecret storedSecret) throws SecretException;


	public abstract StoredSecret getStoredSecret(Context context, Account account);
}
