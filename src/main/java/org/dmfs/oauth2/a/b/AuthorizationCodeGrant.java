/*
 * Builds the authorization page URL of the authorization code grant with a fresh random state. It
 * then checks the provider's redirect against that state and yields an AuthorizationCode, or
 * throws. The URL, redirect URI and state are fixed at construction and parceled in that order, so
 * a grant rebuilt from a Parcel accepts the same redirect. b decides which URLs count as the
 * redirect, and a(URI) expects only those.
 */
package org.dmfs.oauth2.a.b;

import java.net.URI;
import java.security.SecureRandom;

import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.oauth2.a.FormTokenRequest;
import org.dmfs.oauth2.a.Client;
import org.dmfs.oauth2.a.InteractiveGrant;
import org.dmfs.oauth2.a.Scope;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * The OAuth2 authorization code grant: its authorization page asks the user and redirects with a code, which is exchanged for tokens.
 */
public final class AuthorizationCodeGrant implements InteractiveGrant, Parcelable
{
    /**
     * Shared by all grants; state values must be unpredictable so that a redirect can't be matched
     * to a request it didn't answer.
     */
    private final static SecureRandom RANDOM = new SecureRandom();

    private final String mAuthorizationUrl;
    private final String mRedirectUri;
    private final String mState;


    /**
     * A new grant with a new state.
     *
     * @param client
     *            The client.
     * @param scope
     *            The scope, <code>null</code> for none.
     * @param parameters
     *            More parameters of the authorization page, like <code>prompt</code>.
     */
    public AuthorizationCodeGrant(Client client, Scope scope, Iterable<org.dmfs.o.d.Parameter> parameters)
    {
        mRedirectUri = client.c().toASCIIString();
        // Masking the sign bit keeps the value non-negative before base-36 formatting, so the
        // state never has a '-'; for example, 35 becomes "z".
        mState = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        URI endpoint = client.a().a();
        StringBuilder url = new StringBuilder(endpoint.toASCIIString()).append(endpoint.getRawQuery() == null ? '?' : '&');
        url.append("response_type=code&client_id=").append(FormTokenRequest.encode(client.b().a())).append("&redirect_uri=").append(FormTokenRequest.encode(mRedirectUri));
        if (scope != null)
        {
            url.append("&scope=").append(FormTokenRequest.encode(scope.toString()));
        }
        // The state needs no encoding because base-36 output holds only digits and lowercase
        // letters.
        url.append("&state=").append(mState);
        for (org.dmfs.o.d.Parameter parameter : parameters)
        {
            // Extra parameters go last, with both name and value form-encoded; each value is
            // turned into text with toString.
            url.append('&').append(FormTokenRequest.encode(parameter.a())).append('=').append(FormTokenRequest.encode(parameter.b().toString()));
        }
        mAuthorizationUrl = url.toString();
    }


    private AuthorizationCodeGrant(Parcel in)
    {
        mAuthorizationUrl = in.readString();
        mRedirectUri = in.readString();
        mState = in.readString();
    }


    @Override
    public URI a()
    {
        return URI.create(mAuthorizationUrl);
    }


    @Override
    public boolean b(String url)
    {
        // A plain prefix test against the redirect URI; when it is true, AuthorizationFragment
        // stops loading and hands the URL to a(URI).
        return url.startsWith(mRedirectUri);
    }


    @Override
    public InteractiveGrant.a_2 a(URI redirect) throws ProtocolException
    {
        // Code-flow answers come in the query; when there is none, the fragment is read instead.
        FragmentParameters parameters = new FragmentParameters(redirect.getRawQuery() != null ? redirect.getRawQuery() : redirect.getRawFragment());
        // The state is checked first, so even an error redirect with a foreign or null state is
        // rejected as a protocol problem instead of being reported as the provider's error.
        if (!mState.equals(parameters.getValue("state")))
        {
            throw new ProtocolException("redirect with the state of another request");
        }
        if (parameters.getValue("error") != null)
        {
            throw new org.dmfs.oauth2.a.a.a_2(parameters.getValue("error"), parameters.getValue("error_description"), parameters.getValue("error_uri"));
        }
        if (parameters.getValue("code") == null)
        {
            throw new ProtocolException("redirect without code");
        }
        // The stored redirect URI travels with the code for the later token request.
        return new AuthorizationCode(parameters.getValue("code"), mRedirectUri);
    }


    /**
     * The state this grant's redirect must carry.
     */
    public String c()
    {
        return mState;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mAuthorizationUrl);
        dest.writeString(mRedirectUri);
        dest.writeString(mState);
    }

    public final static Creator<org.dmfs.oauth2.a.b.AuthorizationCodeGrant> CREATOR = new Creator<org.dmfs.oauth2.a.b.AuthorizationCodeGrant>()
    {
        @Override
        public org.dmfs.oauth2.a.b.AuthorizationCodeGrant createFromParcel(Parcel in)
        {
            return new org.dmfs.oauth2.a.b.AuthorizationCodeGrant(in);
        }


        @Override
        public org.dmfs.oauth2.a.b.AuthorizationCodeGrant[] newArray(int size)
        {
            return new org.dmfs.oauth2.a.b.AuthorizationCodeGrant[size];
        }
    };
}
