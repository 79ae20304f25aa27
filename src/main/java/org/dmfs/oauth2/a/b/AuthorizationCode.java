/*
 * Holds an authorization code and the redirect URI it came back to. It turns them into an
 * authorization_code token request for a client, and it can be passed through an Android Parcel.
 */
package org.dmfs.oauth2.a.b;

import org.dmfs.oauth2.a.FormTokenRequest;
import org.dmfs.oauth2.a.Client;
import org.dmfs.oauth2.a.TokenRequest;
import org.dmfs.oauth2.a.InteractiveGrant;

import android.os.Parcel;


/**
 * An authorization code the provider redirected with, for the redirect URI it was issued to.
 */
public final class AuthorizationCode implements InteractiveGrant.a_2
{
    private final String mCode;
    private final String mRedirectUri;


    public AuthorizationCode(String code, String redirectUri)
    {
        mCode = code;
        mRedirectUri = redirectUri;
    }


    @Override
    public TokenRequest a(Client client)
    {
        // The redirect URI goes with the code because OAuth2 token endpoints compare it with the
        // one in the authorization request; both values are form-encoded.
        return new FormTokenRequest(client, "grant_type=authorization_code&code=" + FormTokenRequest.encode(mCode) + "&redirect_uri=" + FormTokenRequest.encode(mRedirectUri));
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mCode);
        dest.writeString(mRedirectUri);
    }

    public final static Creator<AuthorizationCode> CREATOR = new Creator<AuthorizationCode>()
    {
        @Override
        public AuthorizationCode createFromParcel(Parcel in)
        {
            // Arguments evaluate left to right, so the code is read before the redirect URI,
            // matching the write order in writeToParcel.
            return new AuthorizationCode(in.readString(), in.readString());
        }


        @Override
        public AuthorizationCode[] newArray(int size)
        {
            return new AuthorizationCode[size];
        }
    };
}
