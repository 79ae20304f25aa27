package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;

import java.io.IOException;
import java.security.KeyStore;

import lombok.SneakyThrows;

import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.settings.ServerSettings;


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


	/**
	 * Returns the {@link ServerSettings} of the token with the key and certificate chain of its alias, as the KeyChain hands them out (none where the user
	 * chose no certificate).
	 */
	@Override
	@SneakyThrows
	public ServerSettings getServerSettings(Context context)
	{
		ServerSettings settings = super.getServerSettings(context);
		if (token.getAlias() != null)
		{
			KeyStore keyStore = KeyStore.getInstance("BKS");
			keyStore.load(null);
			keyStore.setKeyEntry(token.getAlias(), KeyChain.getPrivateKey(context, token.getAlias()), null,
				KeyChain.getCertificateChain(context, token.getAlias()));
			settings.setKeyStore(keyStore);
		}
		return settings;
	}
}
