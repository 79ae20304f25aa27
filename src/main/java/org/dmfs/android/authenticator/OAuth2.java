/*
 * Provides OAuth2 credentials for a resource URL. The constructor loads a service-details object
 * by reflection from a class named in resources, and createClient uses it to build an OAuth2Client
 * for the resource URI. getAuthToken gives the stored refresh token to a fresh client and
 * exchanges it for an access token with an absolute expiry time; client failures become
 * SecretException. Secrets come from the account's secret JSON. When that cannot be parsed, the
 * raw string is decrypted as a refresh token, and the id and scope are taken from uri.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;

import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.f_2;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;

public class OAuth2 extends SecretStore {

    /**
     * Assigned only in the constructor; createClient reads it on every call.
     */
    private f_2 serviceDetails;
    private final String accountLabel;

    public OAuth2(Context context, Uri resourceUrl)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        super(context, resourceUrl);
        // Reflection failures propagate as checked exceptions, so construction fails rather than
        // leaving this field unset.
        serviceDetails = createServiceDetails(context);
        accountLabel = context.getString(R.string.taltevel_account_label);
    }

    @Override
    public String getLabel(Context context) {
        return accountLabel;
    }

    @Override
    public AuthTokenLoader getLoader(Context context, AuthToken secret) {
        // The token must be an OAuth2AuthToken; the cast in newAuthTokenLoader throws
        // ClassCastException otherwise.
        return newAuthTokenLoader(context, secret);
    }

    private static f_2 createServiceDetails(Context context)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String serviceDetailsProvider = context.getString(R.string.org_dmfs_android_authenticator_oauth2_service_details_provider);

        // Class.forName and newInstance need a public no-argument constructor on the named class;
        // the object returned by withEndpointBase(context) is what gets stored.
        return ((f_2) Class.forName(serviceDetailsProvider).newInstance()).withEndpointBase(context);
    }


    @Override
    protected AuthToken getAuthToken(Context context, Account account) throws SecretException {
        return getAuthToken(context, loadSecret(context, account));
    }

    @Override
    protected AuthToken getAuthToken(Context context, StoredSecret storedSecret) throws SecretException {
        if (!(storedSecret instanceof OAuth2Secret)) {
            throw new IllegalArgumentException("invalid secret type " + storedSecret.getTypeName());
        }

        // create empty client
        OAuth2Client client = createClient();

        // The expiry is the current time in milliseconds plus client.getExpiresIn(). For example, 1,000,000 +
        // 3,600,000 gives 4,600,000.
        try {
            OAuth2Secret secret = (OAuth2Secret) storedSecret;
            // inject refresh token
            client.setRefreshToken(secret.getRefreshToken());
            // get an access token using the refresh token
            return new OAuth2AuthToken(context, client.getAccessToken(), System.currentTimeMillis() + client.getExpiresIn(),
                    null, null);
        } catch (OAuth2ProtocolException e) {
            // The client's exceptions become a SecretException that carries only the message,
            // not the cause.
            throw new SecretException(e.getMessage());
        } catch (OAuth2ErrorException e) {
            throw new SecretException(e.getMessage());
        } catch (IOException e) {
            throw new SecretException(e.getMessage());
        }
    }

    public OAuth2Client createClient() {
        // The Android Uri is converted through its string form; URI.create throws
        // IllegalArgumentException for a string it cannot parse.
        final URI resourceUrl = URI.create(uri.toString());

        OAuth2Client client = new OAuth2Client(resourceUrl,
                serviceDetails.a(resourceUrl),
                serviceDetails.b(resourceUrl));

        // The redirect URL also comes from the service details; OAuth2AuthenticatorActivity
        // replaces it after calling this method.
        client.setRedirectUrl(serviceDetails.c(resourceUrl));

        return client;
    }

    @Override
    public AuthTokenLoader getLoader(Context context, Account account)
            throws AuthenticatorException, IOException, SecretException {
        return newAccountLoader(context, account);
    }

    @Override
    public AuthTokenLoader getLoader(Context context, StoredSecret storedSecret)
            throws SecretException {
        return newSecretLoader(context, storedSecret);
    }

    public OAuth2AuthTokenLoader newAuthTokenLoader(Context mContext, AuthToken token) {
        return new OAuth2AuthTokenLoader((OAuth2AuthToken) token, uri);
    }

    public OAuth2AuthTokenLoader newSecretLoader(Context context, StoredSecret secret) throws SecretException {
        // This goes through getAuthToken, so it performs a token refresh over the network and
        // reports failures as SecretException.
        return new OAuth2AuthTokenLoader((OAuth2AuthToken) getAuthToken(context, secret), uri);
    }

    @Override
    public StoredSecret getStoredSecret(Context mContext, Account account) {
        return loadSecret(mContext, account);
    }

    public OAuth2AuthTokenLoader newAccountLoader(Context mContext, Account account)
            throws AuthenticatorException, IOException, SecretException {
        // No network call happens here; the loader is built from the account.
        return new OAuth2AuthTokenLoader(mContext, account, uri);
    }

    public OAuth2Secret loadSecret(Context context, Account account) {

        String secretJSON = getSecretJson(context, account);

        OAuth2Secret result;
        try {
            // An IllegalArgumentException from this constructor selects the fallback below.
            OAuth2Secret secret = new OAuth2Secret(secretJSON);
            secret.initialize(context);
            result = secret;
        } catch (IllegalArgumentException e) {
            // no proper secret? fall back to the encrypted refresh token.
            String refrehToken = PasswordCipherProvider.INSTANCE.decrypt(context, null, secretJSON);
            // For a uri such as "x:abc#scope=s", the id is "abc", and the fragment "scope=s" is
            // handed to FragmentParameters, which is asked for its "scope" value.
            String id = uri.getSchemeSpecificPart();
            String scope = new FragmentParameters(uri.getEncodedFragment()).getValue("scope");
            result = new OAuth2Secret(context, refrehToken, id, scope);
        }

        return result;
    }
}
