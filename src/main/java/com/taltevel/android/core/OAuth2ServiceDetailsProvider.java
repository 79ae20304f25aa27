/*
 * Maps an authority host name to OAuth2 settings: client credentials from a, provider endpoints
 * from b and a redirect URI string from c. Each method compares the authority with fixed host
 * names and returns a shared static value, or null for any other host; none of the three reads
 * servicePath. Only the two auth hosts have credentials and endpoints, while c also answers for
 * google.com and yahoo.com, so a caller can get a redirect URI for a host that has no credentials
 * or endpoints here.
 */
package com.taltevel.android.core;

import java.net.URI;

import org.dmfs.oauth2.OAuth2ClientCredentials;
import org.dmfs.oauth2.OAuth2ProviderEndpoints;
import org.dmfs.oauth2.f_2;

/**
 * This class provides authentication service specific settings.
 */
public class OAuth2ServiceDetailsProvider extends f_2
{
    /**
     * These strings are not handed out as given; ClientCredentials passes them through its
     * decrypter each time a or b is called.
     */
    private final static OAuth2ClientCredentials devCredentials = new ClientCredentials(
            "lyUzWg2lRSCkjixP0jLnyNBSXkr86kgJMvNfiABHBZ9+yE1uRJ2TlsxvPBcu+Ic2W1/6hagkE/4X060A1NZj4DVvaZg923W1MAYl",
            "9FFRVmDEdjKk9jQfgzPintBcWk/56x1YbvQIiwYQVp0qzk1hEsCVlM1rb0Eu8d0+Clv/j/wnGv9G0qpa0tQz5g==");

    private final static OAuth2ClientCredentials driveCredentials = new ClientCredentials(
            "lyUzWg2lRSCkjixOgzfnzYdcDhmsvB8Jb6Zc01wWAs9+yU5rFpvFxM1lb0sq9488DAv/j60gTv5Ch/1ag9Zl4jM6aptsjXW2NAMi",
            "+wdcBmHMcDbyqjMZg2HkzItQDhn870pfO/QJjFVFD8IpwEk7F8GSkZs6OEsu8o07UFn/3KB+GfhC0voAgNRjsw==");

    /**
     * The test host and the files host use the same authorization and accessToken paths; only the
     * host differs.
     */
    private final static OAuth2ProviderEndpoints devEndpoints = new ServiceEndpoints(
            URI.create("https://auth-test.service.example/groupware/api/oauth/provider/authorization"),
            URI.create("https://auth-test.service.example/groupware/api/oauth/provider/accessToken"));

    private final static OAuth2ProviderEndpoints driveEndpoints = new ServiceEndpoints(
            URI.create("https://auth-files.service.example/groupware/api/oauth/provider/authorization"),
            URI.create("https://auth-files.service.example/groupware/api/oauth/provider/accessToken"));


    @Override
    public OAuth2ClientCredentials a(String authority, String servicePath)
    {
        // The literal is compared against authority, so a null authority gives null instead of
        // throwing, and the match is exact and case-sensitive, so a differently cased host also
        // falls through to null.
        if ("auth-test.service.example".equals(authority))
        {
            return devCredentials;
        }
        else if ("auth-files.service.example".equals(authority))
        {
            return driveCredentials;
        }

        return null;
    }


    @Override
    public OAuth2ProviderEndpoints b(String authority, String servicePath)
    {
        if ("auth-test.service.example".equals(authority))
        {
            return devEndpoints;
        }
        else if ("auth-files.service.example".equals(authority))
        {
            return driveEndpoints;
        }
        return null;
    }


    @Override
    public String c(String authority, String servicePath)
    {
        // Both service hosts share one loopback redirect on port 29737, so a single listener there
        // serves either host.
        if ("google.com".equals(authority))
        {
            return "http://localhost:9832";
        }
        else if ("yahoo.com".equals(authority))
        {
            return "http://callback.example";
        }
        else if ("auth-test.service.example".equals(authority))
        {
            return "http://localhost:29737/";
        }
        else if ("auth-files.service.example".equals(authority))
        {
            return "http://localhost:29737/";
        }

        return null;
    }

    /**
     * Immutable pair in which a returns the authorization URI and b returns the token URI.
     */
    private final static class ServiceEndpoints implements OAuth2ProviderEndpoints
    {
        private final URI authorizationUri;
        private final URI tokenUri;


        public ServiceEndpoints(URI authorizationUri, URI tokenUri)
        {
            this.authorizationUri = authorizationUri;
            this.tokenUri = tokenUri;
        }


        @Override
        public URI a()
        {
            return authorizationUri;
        }


        @Override
        public URI b()
        {
            return tokenUri;
        }
    }

    private final static class ClientCredentials implements OAuth2ClientCredentials
    {
        private final String clientId;
        private final String clientSecret;
        /**
         * Each instance creates its own XorDecoder.
         */
        private final XorDecoder decrypter;


        public ClientCredentials(String clientId, String clientSecret)
        {
            this.clientId = clientId;
            this.clientSecret = clientSecret;

            this.decrypter = new XorDecoder();
        }


        @Override
        public String a()
        {
            // The result is computed again on every call and is not cached; b passes the same
            // fixed first argument with the stored secret, so the two methods differ only in the
            // stored value.
            return decrypter.decrypt("cPFieRUusS4L0zdnnAzrnyTDGH6b8XhKI0zqHivonyjew4REgui5rIRuKUtka5LbHFuWqCvqJ3J51fQRsWF1v2WxNcOEpazyZHTPDeglhyhRv/RpgWcli6eqZmNNvURcd3N3LlIbL1dBQ+Fha/v0OT4n3jlJEfEvR9cRsHKlqD", clientId);
        }


        @Override
        public String b()
        {
            return decrypter.decrypt("cPFieRUusS4L0zdnnAzrnyTDGH6b8XhKI0zqHivonyjew4REgui5rIRuKUtka5LbHFuWqCvqJ3J51fQRsWF1v2WxNcOEpazyZHTPDeglhyhRv/RpgWcli6eqZmNNvURcd3N3LlIbL1dBQ+Fha/v0OT4n3jlJEfEvR9cRsHKlqD", clientSecret);
        }

    }

}
