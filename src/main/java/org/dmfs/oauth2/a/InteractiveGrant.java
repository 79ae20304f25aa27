package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.http.exceptions.ProtocolException;

import android.os.Parcelable;


/**
 * An OAuth2 grant the user gives in a browser.
 */
public interface InteractiveGrant
{
    /**
     * The URL of the authorization page.
     */
    public URI a();


    /**
     * Whether the given URL is the redirect of this grant.
     */
    public boolean b(String url);


    /**
     * Returns the grant the provider redirected to the given URI with.
     *
     * @throws org.dmfs.oauth2.a.a.a_2
     *             if the redirect carries an error, like <code>access_denied</code>.
     * @throws ProtocolException
     *             if the redirect carries neither code nor error, or the state of another request.
     */
    public a_2 a(URI redirect) throws ProtocolException;


    /**
     * A grant the user gave; it can be exchanged for tokens.
     */
    public interface a_2 extends Parcelable
    {
        /**
         * Returns the request that exchanges this grant for tokens of the given client.
         */
        public TokenRequest a(Client client);
    }
}
