/*
 * Provides username and password credentials for a resource URL and tries to turn them into an MMe
 * identity token. getAuthToken sends the stored username and password via MMeClient.authenticate
 * to a URL read from resources. On success it wraps the identity in the secrets package's
 * MMeAuthToken, while an authentication or MMe failure yields a plain UserCredentialsAuthToken
 * instead. Secrets come from the account's secret JSON, falling back to the account's USER user
 * data plus a decrypted password. Loaders are MMeAuthTokenLoader instances bound to uri.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;
import org.dmfs.android.authenticator.mme.MMeClient;
import org.dmfs.android.authenticator.mme.MMeException;
import org.dmfs.android.authenticator.identity.MMeIdentity;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;

public class MMeAuthToken extends SecretStore {

    private final String accountLabel;

    public MMeAuthToken(Context context, Uri resourceUrl) {
        super(context, resourceUrl);
        accountLabel = context.getString(R.string.taltevel_account_label);
    }

    @Override
    public String getLabel(Context context) {
        return accountLabel;
    }

    @Override
    public AuthTokenLoader<? extends AuthToken> getLoader(Context context, AuthToken secret) {
        return new MMeAuthTokenLoader(secret, uri);
    }


    @Override
    protected AuthToken getAuthToken(Context context, Account account) throws SecretException {
        // The account path reuses the stored-secret path, so both run the same network attempt and
        // fallbacks.
        return getAuthToken(context, loadSecret(context, account));
    }

    @Override
    protected AuthToken getAuthToken(Context context, StoredSecret storedSecret) throws SecretException {
        if (!(storedSecret instanceof UserCredentialsSecret)) {
            throw new IllegalArgumentException("invalid secret type " + storedSecret.getTypeName());
        }

        UserCredentialsSecret secret = (UserCredentialsSecret) storedSecret;
        String username = secret.getUsername();
        String password = secret.getPassword();

        try {
            // URI.create throws IllegalArgumentException if the resource string is not a valid
            // URI; that exception is not caught here.
            MMeIdentity mid = MMeClient.authenticate(username, password, java.net.URI.create(context.getString(R.string.mme_authenticate_url)), null);
            // The fully qualified name is needed because this class has the same simple name.
            return new org.dmfs.android.authenticator.secrets.MMeAuthToken(context, mid, username, password);
        } catch (AuthenticationException e) {
            // Rejected credentials do not fail the call; the caller still gets a token that holds
            // the username and password.
            return new UserCredentialsAuthToken(context, username, password, null);
        } catch (NoSuchAlgorithmException e) {
            // Algorithm and key store errors are wrapped with their cause kept, unlike the OAuth2
            // store.
            throw new SecretException("unable to get auth token", e);
        } catch (KeyStoreException e) {
            throw new SecretException("unable to get auth token", e);
        } catch (MMeException e) {
            return new UserCredentialsAuthToken(context, username, password, null);
        }
    }

    @Override
    public AuthTokenLoader getLoader(Context context, Account account)
            throws AuthenticatorException, IOException, SecretException {
        return createToken(context, account);
    }

    @Override
    public AuthTokenLoader<? extends AuthToken> getLoader(Context context, StoredSecret storedSecret) throws SecretException {
        // Each call runs getAuthToken, so building a loader from a stored secret contacts the
        // authentication URL.
        return new MMeAuthTokenLoader(getAuthToken(context, storedSecret), uri);
    }

    @Override
    public StoredSecret getStoredSecret(Context context, Account account) {
        return loadSecret(context, account);
    }

    public MMeAuthTokenLoader createToken(Context mContext, Account account)
            throws AuthenticatorException, IOException, SecretException {
        // No network call happens here; the loader is built straight from the account.
        return new MMeAuthTokenLoader(mContext, account, uri);
    }

    public UserCredentialsSecret loadSecret(Context context, Account account) {

        String secretJSON = getSecretJson(context, account);

        UserCredentialsSecret result;
        try {
            // An IllegalArgumentException from this constructor selects the fallback below.
            UserCredentialsSecret secret = new UserCredentialsSecret(secretJSON);
            secret.initialize(context);
            result = secret;
        } catch (IllegalArgumentException e) {
            // no proper secret? fall back to the user data and the encrypted password.
            AccountManager accountManager = AccountManager.get(context);
            String username = accountManager.getUserData(account, "USER");
            // The same string that failed to parse as JSON is treated as an encrypted password and
            // decrypted here.
            String password = PasswordCipherProvider.INSTANCE.decrypt(context, null, secretJSON);
            // The rebuilt secret gets the context through its constructor, and initialize is not
            // called on it.
            result = new UserCredentialsSecret(context, username, password, null);
        }

        return result;
    }
}
