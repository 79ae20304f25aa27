/*
 * Gives accounts that need no credentials anonymous values: each auth token is a new
 * AnonymousAuthToken and each stored secret a new AnonymousSecret, whatever account or secret is
 * passed in.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import org.dmfs.android.authenticator.secrets.AnonymousAuthToken;
import org.dmfs.android.authenticator.secrets.AnonymousSecret;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.R;


/**
 * Secret store for accounts without authentication (auth token type <code>anonymous:</code>).
 */
public class Anonymous extends SecretStore
{
	public Anonymous(Context context, Uri resourceUrl)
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
		// Wraps the given token with the inherited uri; both the Account and the StoredSecret
		// overloads end here with an anonymous token.
		return new AuthTokenLoader<>(token, uri);
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account)
	{
		// The account is not read, so no stored secret is looked up.
		return new AnonymousAuthToken(context);
	}


	@Override
	protected AuthToken getAuthToken(Context context, StoredSecret storedSecret)
	{
		return new AnonymousAuthToken(context);
	}


	@Override
	public AuthTokenLoader getLoader(Context context, Account account)
	{
		// Makes a fresh anonymous token and wraps it through the token overload.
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
		return new AnonymousSecret(context);
	}
}
