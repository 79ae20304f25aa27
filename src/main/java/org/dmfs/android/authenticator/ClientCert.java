/*
 * Supplies client-certificate credentials for one resource URL through the SecretStore contract.
 * loadSecret parses the account's secret JSON into an initialized ClientCertSecret, and
 * getAuthToken copies its alias, username, password and realm into a ClientCertAuthToken. Every
 * loader is a ClientCertAuthTokenLoader bound to the store's uri. A loader is built from an
 * existing token, from a stored secret converted by getAuthToken, or directly from the account via
 * createAuthenticator.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.R;

public class ClientCert extends SecretStore {

    private final String accountLabel;

    public ClientCert(Context context, Uri resourceUrl) {
        super(context, resourceUrl);
        // The label is resolved once here, so getLabel ignores the context it receives.
        accountLabel = context.getString(R.string.taltevel_account_label);
    }

    @Override
    public String getLabel(Context context) {
        return accountLabel;
    }

    @Override
    public AuthTokenLoader<? extends AuthToken> getLoader(Context context, AuthToken secret) {
        // The cast throws ClassCastException unless the token is a ClientCertAuthToken, so callers
        // must pass a token made by this store.
        return new ClientCertAuthTokenLoader((ClientCertAuthToken) secret, uri);
    }


    @Override
    protected AuthToken getAuthToken(Context context, Account account) {
        ClientCertSecret secret = loadSecret(context, account);
        secret.initialize(context);
        return new ClientCertAuthToken(context, secret.getAlias(), secret.getUsername(), secret.getPassword(),
                secret.getRealm());
    }

    @Override
    protected AuthToken getAuthToken(Context context, StoredSecret storedSecret) {
        if (!(storedSecret instanceof ClientCertSecret)) {
            throw new IllegalArgumentException("invalid secret type " + storedSecret.getTypeName());
        }

        ClientCertSecret clientCertSecret = (ClientCertSecret) storedSecret;

        // Here the secret is used as passed, without calling initialize as the account path does.
        return new ClientCertAuthToken(context, clientCertSecret.getAlias(), clientCertSecret.getUsername(),
                clientCertSecret.getPassword(), clientCertSecret.getRealm());
    }

    @Override
    public AuthTokenLoader getLoader(Context context, Account account)
            throws AuthenticatorException, IOException, SecretException {
        // The account path builds its loader from the account itself rather than from a token.
        return createAuthenticator(context, account);
    }

    @Override
    public AuthTokenLoader<? extends AuthToken> getLoader(Context context, StoredSecret storedSecret) {
        // The secret is turned into a token first, so an unsupported secret type surfaces here as
        // IllegalArgumentException.
        return new ClientCertAuthTokenLoader((ClientCertAuthToken) getAuthToken(context, storedSecret), uri);
    }

    @Override
    public StoredSecret getStoredSecret(Context context, Account account) {
        return loadSecret(context, account);
    }


    public ClientCertAuthTokenLoader createAuthenticator(Context mContext, Account account)
            throws AuthenticatorException, IOException, SecretException {
        // A new loader is built on every call; nothing is cached.
        return new ClientCertAuthTokenLoader(mContext, account, uri);
    }

    public ClientCertSecret loadSecret(Context context, Account account) {

        // Nothing is caught here, so whatever the ClientCertSecret constructor throws for unusable
        // JSON reaches the caller, unlike the fallbacks in MMeAuthToken and OAuth2.
        ClientCertSecret secret = new ClientCertSecret(getSecretJson(context, account));
        secret.initialize(context);

        return secret;
    }
}
