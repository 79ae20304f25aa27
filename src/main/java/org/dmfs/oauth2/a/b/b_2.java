package org.dmfs.oauth2.a.b;

import org.dmfs.oauth2.a.h;
import org.dmfs.oauth2.a.j;
import org.dmfs.oauth2.a.l;
import org.dmfs.oauth2.a.m;

import android.os.Parcel;


/**
 * An authorization code the provider redirected with, for the redirect URI it was issued to.
 */
public final class b_2 implements m.a_2
{
    private final String mCode;
    private final String mRedirectUri;


    public b_2(String code, String redirectUri)
    {
        mCode = code;
        mRedirectUri = redirectUri;
    }


    @Override
    public l a(j client)
    {
        return new h(client, "grant_type=authorization_code&code=" + h.encode(mCode) + "&redirect_uri=" + h.encode(mRedirectUri));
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

    public final static Creator<b_2> CREATOR = new Creator<b_2>()
    {
        @Override
        public b_2 createFromParcel(Parcel in)
        {
            return new b_2(in.readString(), in.readString());
        }


        @Override
        public b_2[] newArray(int size)
        {
            return new b_2[size];
        }
    };
}
