/*
 * Stored secret for username, password and domain. The Context constructor passes the three values
 * to StoredSecret and keeps them in fields; parseFields reads them back from a three-part value in
 * the same order, and the CREATOR restores instances from a Parcel through the private
 * constructor.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link StoredSecret} implementation for username+password authentication.
 *
 */
public class UserCredentialsSecret extends StoredSecret
{
	private String username;
	private String password;
	private String domain;


	private UserCredentialsSecret()
	{
		/* only used by creator */
	}


	public UserCredentialsSecret(Context pContext, String pUsername, String pPassword, String pDomain)
	{
		super(pContext, pUsername, pPassword, pDomain);
		this.username = pUsername;
		this.password = pPassword;
		this.domain = pDomain;
	}


	public UserCredentialsSecret(String pEncryptedSecret)
	{
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		// Same order as the constructor's super call: username first, then password, then domain.
		String[] fields = splitFields(pFields, 3);
		this.username = fields[0];
		this.password = fields[1];
		this.domain = fields[2];
	}


	@Override
	public String getTypeName()
	{
		return "user_creds_secret";
	}


	public String getUsername()
	{
		// Null until the Context constructor or parseFields sets it, as after the private
		// constructor used by the CREATOR.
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

	public static final Parcelable.Creator<UserCredentialsSecret> CREATOR = new Parcelable.Creator<UserCredentialsSecret>()
	{

		@Override
		public UserCredentialsSecret createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public UserCredentialsSecret readFromParcel(Parcel pParcel)
		{
			UserCredentialsSecret result = new UserCredentialsSecret();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public UserCredentialsSecret[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public UserCredentialsSecret[] newTypedArray(int pArgument)
		{
			return new UserCredentialsSecret[pArgument];
		}
	};
}
