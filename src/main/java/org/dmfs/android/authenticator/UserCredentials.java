/*
 * Turns an account's stored user name and password into a UserCredentialsAuthToken and wraps it in
 * a plain AuthTokenLoader. The account path runs loadSecret, then getAuthToken, then
 * getLoader(token). loadSecret also reads accounts whose password is still an encrypted plain
 * password rather than a serialized secret.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;


/**
 * Secret store for user name and password accounts (auth token type <code>password:</code>).
 */
public class UserCredentials extends SecretStore
{
	public UserCredentials(Context context, Uri resourceUrl)
	{
		super(context, resourceUrl);
	}


	@Override
	public String getLabel(Context context)
	{
		return context.getString(R.string.taltevel_account_label);
	}


	@Override
	public AuthTokenLoader<? extends AuthToken> getLoader(Context context, AuthToken token)
	{
		// Throws ClassCastException for any token that is not a UserCredentialsAuthToken.
		return new AuthTokenLoader<>((UserCredentialsAuthToken) token, uri);
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account)
	{
		return getAuthToken(context, loadSecret(context, account));
	}


	@Override
	protected AuthToken getAuthToken(Context context, StoredSecret storedSecret)
	{
		if (!(storedSecret instanceof UserCredentialsSecret))
		{
			// Secrets of other stores, such as a ClientCertSecret, are refused here.
			throw new IllegalArgumentException("invalid secret type " + storedSecret.getTypeName());
		}
		UserCredentialsSecret secret = (UserCredentialsSecret) storedSecret;
		return new UserCredentialsAuthToken(context, secret.getUsername(), secret.getPassword(), secret.getDomain());
	}


	@Override
	public AuthTokenLoader getLoader(Context context, Account account)
	{
		return getLoader(context, getAuthToken(context, account));
	}


	@Override
	public AuthTokenLoader<? extends AuthToken> getLoader(Context context, StoredSecret storedSecret)
	{
		return getLoader(context, getAuthToken(context, storedSecret));
	}


	@Override
	public StoredSecret getStoredSecret(Context context, Account account)
	{
		return loadSecret(context, account);
	}


	/**
	 * Loads the secret of the given account. Accounts that still hold an encrypted password instead of a secret get one from their USER user data and
	 * that password.
	 */
	public UserCredentialsSecret loadSecret(Context context, Account account)
	{
		String secretJson = getSecretJson(context, account);
		try
		{
			UserCredentialsSecret secret = new UserCredentialsSecret(secretJson);
			secret.initialize(context);
			return secret;
		}
		catch (IllegalArgumentException e)
		{
			String username = AccountManager.get(context).getUserData(account, "USER");
			// Decrypted with a null identifier, unlike the fields of a secret, which use their
			// type name. The rebuilt secret is returned but not written back to the account.
			String password = PasswordCipherProvider.INSTANCE.decrypt(context, null, secretJson);
			return new UserCredentialsSecret(context, username, password, null);
		}
	}
}
