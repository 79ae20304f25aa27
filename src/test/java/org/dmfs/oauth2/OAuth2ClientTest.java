/*
 * Runs the OAuth2 client against a local stub provider whose port comes from the endpoint base
 * string resource. A static consent helper plays the user on the provider's page and returns the
 * redirect, which the client turns into tokens through nextUrl. The cases cover a full
 * authorization, refused consent, a redirect that belongs to an earlier request, and token refresh
 * both in the client and through the account's secret store when the lifetime is zero.
 */
package org.dmfs.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.taltevel.android.core.OAuth2ServiceDetailsProvider;
import com.taltevel.android.core.R;

import stubs.OAuth2Server;


/**
 * The OAuth2 client against the stand-in provider, which the service details provider's endpoints reach through the endpoint setting.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuth2ClientTest
{
    /**
     * The fragment carries the scope, and the authorization URL is expected to request exactly
     * "calendar contacts".
     */
    private final static URI RESOURCE = URI.create("https://auth-test.service.example/caldav/#scope=calendar%20contacts");

    /**
     * Started on the first client call with that call's token lifetime, and stopped after each
     * case.
     */
    private OAuth2Server mServer;


    @After
    public void tearDown()
    {
        mServer.stop();
    }


    private OAuth2Client client(long lifetime) throws IOException
    {
        if (mServer == null)
        {
            // The lifetime in seconds decides when issued access tokens expire; 0 makes them
            // expire at once.
            mServer = new OAuth2Server(URI.create(RuntimeEnvironment.getApplication().getString(R.string.org_dmfs_oauth2_endpoint_base)).getPort(), lifetime);
        }
        f_2 details = new OAuth2ServiceDetailsProvider().withEndpointBase(RuntimeEnvironment.getApplication());
        OAuth2Client client = new OAuth2Client(RESOURCE, new org.dmfs.oauth2.a.e_2("client-1", "secret-1"), details.b(RESOURCE));
        client.setRedirectUrl(details.c(RESOURCE));
        return client;
    }


    /**
     * Plays the user's part: loads the consent page, answers it and returns where the provider redirects to.
     */
    public static String consent(String authorizationUrl, String answer) throws IOException
    {
        // The first GET only checks the consent text; the POST repeats the URL with the answer and
        // does not follow the 302, so its Location can be returned.
        HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        assertEquals(200, page.getResponseCode());
        try (Scanner scanner = new Scanner(page.getInputStream(), "UTF-8"))
        {
            assertTrue(scanner.useDelimiter("\\A").next().contains(" asks for access to calendar contacts"));
        }
        HttpURLConnection form = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream())
        {
            out.write(("consent=" + answer).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }


    @Test
    public void testAuthorizationYieldsTokens() throws Exception
    {
        OAuth2Client client = client(3600);
        // nextUrl(null) starts the flow and returns the authorization URL; passing the redirect
        // back finishes it and returns null.
        String authorizationUrl = client.nextUrl(null);
        URI uri = URI.create(authorizationUrl);
        assertEquals("127.0.0.1", uri.getHost());
        assertEquals("/groupware/api/oauth/provider/authorization", uri.getPath());
        FragmentParameters query = new FragmentParameters(uri.getRawQuery());
        assertEquals("client-1", query.getValue("client_id"));
        assertEquals("http://localhost:29737/", query.getValue("redirect_uri"));
        assertEquals("calendar contacts", query.getValue("scope"));
        // The state must be longer than 8 characters; it ties the redirect to this request.
        assertTrue(query.getValue("state").length() > 8);

        String redirect = consent(authorizationUrl, "allow");
        assertTrue(redirect.startsWith(client.getRedirectUrl()));
        assertNull(client.nextUrl(redirect));
        String accessToken = client.getAccessToken();
        assertTrue(mServer.isIssued(accessToken));
        // A 3600 s lifetime is 3600000 ms, allowed to be off by up to one second.
        assertEquals(3600000, client.getExpiresIn(), 1000);
        // The unexpired token is returned again rather than replaced.
        assertEquals(accessToken, client.getAccessToken());
        assertTrue(client.getRefreshToken() != null);
    }


    @Test
    public void testRefusedOrForeignRedirect() throws Exception
    {
        OAuth2Client client = client(3600);
        String authorizationUrl = client.nextUrl(null);
        try
        {
            // A denied consent redirects with an error, which surfaces as OAuth2ErrorException
            // with the provider's error code.
            client.nextUrl(consent(authorizationUrl, "deny"));
            fail("refused consent accepted");
        }
        catch (OAuth2ErrorException e)
        {
            assertEquals("access_denied", e.getError());
        }

        String redirect = consent(authorizationUrl, "allow");
        // prepare and a new nextUrl(null) start another authorization with a fresh state, so the
        // redirect obtained just before no longer matches.
        client.prepare();
        client.nextUrl(null);
        try
        {
            client.nextUrl(redirect);
            fail("redirect of another request accepted");
        }
        catch (OAuth2ProtocolException e)
        {
            // the state is that of the authorization before
        }
    }


    @Test
    public void testExpiredAccessTokenIsRefreshed() throws Exception
    {
        // Only starts the stub with a zero lifetime, so every access token it issues is already
        // expired; the returned client is not used.
        client(0);
        // the client of the account's secret store, with the service details provider's credentials
        Context context = RuntimeEnvironment.getApplication();
        // This client is built by the secret store for the resource, not by the local helper.
        OAuth2Client client = ((OAuth2) SecretStore.forType(context, RESOURCE.toString())).createClient();
        assertNull(client.nextUrl(consent(client.nextUrl(null), "allow")));
        String first = client.getAccessToken();
        String second = client.getAccessToken();
        // With a zero lifetime each call refreshes, so the second token differs from the first and
        // was issued by the stub.
        assertNotEquals(first, second);
        assertTrue(mServer.isIssued(second));

        // an account whose secret holds the refresh token gets a new access token when its token loader is made, as before a sync
        Account account = new Account("oauth", context.getString(R.string.account_type));
        // The account password is the serialized secret built from the refresh token and the
        // resource's scheme-specific part.
        AccountManager.get(context).addAccountExplicitly(account, new OAuth2Secret(context, client.getRefreshToken(), RESOURCE.getSchemeSpecificPart(), null).toString(), null);
        OAuth2AuthToken token = (OAuth2AuthToken) SecretStore.forType(context, RESOURCE.toString()).getLoader(context, account).getToken();
        assertTrue(mServer.isIssued(token.getAccessToken()));
        assertNotEquals(second, token.getAccessToken());
        // The new token expires at once, so its expiry lies within one second of now.
        assertEquals(System.currentTimeMillis(), token.getExpiresAt(), 1000);
    }
}
