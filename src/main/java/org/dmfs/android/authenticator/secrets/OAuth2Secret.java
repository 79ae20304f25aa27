/*
 * Stored secret holding a refresh token with a client id and client secret. The Context
 * constructor passes these three to StoredSecret in the order parseFields reads them back, and
 * getRefreshToken refuses to return a value until one of these has set it.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An OAuth2 secret is a long-term credential for authentication at an OAuth2 authorization server, like a refresh token.
 *
 */
public class OAuth2Secret extends StoredSecret
{
	private String refreshToken;
	private String clientId;
	private String clientSecret;


	private OAuth2Secret()
	{
		/* only used by creator */
	}


	public OAuth2Secret(Context pContext, String refreshToken, String clientId, String clientSecret)
	{
		super(pContext, refreshToken, clientId, clientSecret);
		this.refreshToken = refreshToken;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}


	public OAuth2Secret(String pEncryptedSecret)
	{
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		// Three fields are expected, in the order refresh token, client id, client secret.
		String[] fields = splitFields(pFields, 3);
		this.refreshToken = fields[0];
		this.clientId = fields[1];
		this.clientSecret = fields[2];
	}


	@Override
	public String getTypeName()
	{
		return "oauth2_secret";
	}


	public String getRefreshToken()
	{
		// A null field means neither the Context constructor nor parseFields has set it, for
		// example right after the private constructor; a null refresh token passed to the Context
		// constructor also ends here.
		if (refreshToken == null)
		{
			throw new IllegalStateException("refresh token has not been unprotected yet. Forgot to call unprotect(Context)?");
		}
		return refreshToken;
	}

	public final static Parcelable.Creator<OAuth2Secret> CREATOR = new Parcelable.Creator<OAuth2Secret>()
	{

		@Override
		public OAuth2Secret createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public OAuth2Secret readFromParcel(Parcel pParcel)
		{
			OAuth2Secret result = new OAuth2Secret();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public OAuth2Secret[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public OAuth2Secret[] newTypedArray(int pArgument)
		{
			return new OAuth2Secret[pArgument];
		}
	};

}
