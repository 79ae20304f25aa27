/*
 * Token type for an OAuth2 access token with its expiry time, token type and refresh token. The
 * Context constructor passes the four values to AuthToken in the order parseFields reads them
 * back, and the CREATOR restores instances from a Parcel through the private constructor.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * AuthToken holding an OAuth2 access token.
 *
 */
public class OAuth2AuthToken extends AuthToken
{
	private String accessToken;
	private long expiresAt;
	private String tokenType;
	private String refreshToken;


	private OAuth2AuthToken()
	{
		/* only used by creator */
	}


	public OAuth2AuthToken(Context pContext, String accessToken, Long expiryTime, String tokenType, String refreshToken)
	{
		super(pContext, accessToken, expiryTime, tokenType, refreshToken);
		this.accessToken = accessToken;
		// Unboxing expiryTime here throws NullPointerException if it is null, so callers must pass
		// a value.
		this.expiresAt = expiryTime;
		this.tokenType = tokenType;
		this.refreshToken = refreshToken;
	}


	public OAuth2AuthToken(String pEncryptedSecret)
	{
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		String[] fields = splitFields(pFields, 4);
		this.accessToken = fields[0];
		// The second field must be a decimal long; otherwise Long.parseLong throws
		// NumberFormatException.
		this.expiresAt = Long.parseLong(fields[1]);
		this.tokenType = fields[2];
		this.refreshToken = fields[3];
	}


	@Override
	public String getTypeName()
	{
		return "oauth2_access_code";
	}


	public String getAccessToken()
	{
		return accessToken;
	}


	/**
	 * Stays 0 until the Context constructor or parseFields sets it.
	 */
	public long getExpiresAt()
	{
		return expiresAt;
	}

	public final static Parcelable.Creator<OAuth2AuthToken> CREATOR = new Parcelable.Creator<OAuth2AuthToken>()
	{

		@Override
		public OAuth2AuthToken createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public OAuth2AuthToken readFromParcel(Parcel pParcel)
		{
			OAuth2AuthToken result = new OAuth2AuthToken();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public OAuth2AuthToken[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public OAuth2AuthToken[] newTypedArray(int pArgument)
		{
			return new OAuth2AuthToken[pArgument];
		}
	};

}
