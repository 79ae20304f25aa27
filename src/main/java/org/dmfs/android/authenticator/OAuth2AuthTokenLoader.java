package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;


/**
 * {@link AuthTokenLoader} of OAuth2 accounts. Loading it from an account exchanges the account's refresh token for a new access token.
 */
public class OAuth2AuthTokenLoader extends AuthTokenLoader<OAuth2AuthToken>
{
	public OAuth2AuthTokenLoader(OAuth2AuthToken token, Uri uri)
	{
		super(token, uri);
	}


	public OAuth2AuthTokenLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, SecretException
	{
		super(context, account, uri);
	}
}
