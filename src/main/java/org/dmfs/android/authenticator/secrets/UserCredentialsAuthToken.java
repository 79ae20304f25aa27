/*
 * Token type for username, password and domain. The Context constructor passes the three values to
 * AuthToken and keeps them in fields; parseFields restores the same fields from a three-part value
 * in the same order, and the CREATOR rebuilds instances from a Parcel through the private
 * constructor and initFromParcel.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link AuthToken} implementation for username+password authentication.
 *
 */
public class UserCredentialsAuthToken extends AuthToken
{
	private String username;
	private String password;
	private String domain;


	private UserCredentialsAuthToken()
	{
		/* only used by creator */
	}


	public UserCredentialsAuthToken(Context pContext, String pUsername, String pPassword, String pDomain)
	{
		super(pContext, pUsername, pPassword, pDomain);
		this.username = pUsername;
		this.password = pPassword;
		this.domain = pDomain;
	}


	public UserCredentialsAuthToken(String pEncryptedSecret)
	{
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		// Field order must match the constructor's call to super: username, password, domain;
		// swapping either side would mix up username and password.
		String[] fields = splitFields(pFields, 3);
		this.username = fields[0];
		this.password = fields[1];
		this.domain = fields[2];
	}


	@Override
	public String getTypeName()
	{
		return "user_creds_auth_token";
	}


	public String getUsername()
	{
		return username;
	}


	public String getPassword()
	{
		return password;
	}


	public String getDomain()
	{
		return domain;
	}

	public static final Parcelable.Creator<UserCredentialsAuthToken> CREATOR = new Parcelable.Creator<UserCredentialsAuthToken>()
	{
		@Override
		public UserCredentialsAuthToken createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public UserCredentialsAuthToken readFromParcel(Parcel pParcel)
		{
			// The fields stay null unless initFromParcel sets them.
			UserCredentialsAuthToken result = new UserCredentialsAuthToken();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public UserCredentialsAuthToken[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public UserCredentialsAuthToken[] newTypedArray(int pArgument)
		{
			return new UserCredentialsAuthToken[pArgument];
		}
	};

}
