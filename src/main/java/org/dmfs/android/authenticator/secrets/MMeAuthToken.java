/*
 * Token type that ties an MMeIdentity to a token, a secret and an issue time. The Context
 * constructor hands these values to AuthToken in the same order that parseFields reads them back:
 * identity id, identity token, issue time in milliseconds, token, secret. Parsing also accepts a
 * shorter three-field form that has no token or secret.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.identity.MMeIdentity;

/**
 * AuthToken holding an {@link MMeIdentity} together with a token and a secret.
 */
public class MMeAuthToken extends AuthToken
{
	private MMeIdentity identity;
	private String token;
	private String secret;
	private long issuedTime;


	private MMeAuthToken()
	{
		/* only used by creator */
	}


	public MMeAuthToken(Context pContext, MMeIdentity pIdentity, String pToken, String pSecret)
	{
		// The issue time goes in as a decimal string, so parseFields can read it back with
		// Long.parseLong.
		super(pContext, pIdentity.id, pIdentity.token, Long.toString(System.currentTimeMillis()), pToken, pSecret);
		this.identity = pIdentity;
		this.token = pToken;
		this.secret = pSecret;

		this.issuedTime = System.currentTimeMillis();
	}


	public MMeAuthToken(String pEncryptedSecret)
	{
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		String[] fields;

		try
		{
			// A NumberFormatException from the time field is also an IllegalArgumentException, so
			// a five-field value whose third field is not numeric is retried as the three-field
			// form too.
			fields = splitFields(pFields, 5);
			identity = new MMeIdentity(fields[0], fields[1]);
			issuedTime = Long.parseLong(fields[2]);
			token = fields[3];
			secret = fields[4];
		}
		catch (IllegalArgumentException e)
		{
			// fall back to the short format with three fields
			fields = splitFields(pFields, 3);
			identity = new MMeIdentity(fields[0], fields[1]);
			issuedTime = Long.parseLong(fields[2]);
			token = null;
			secret = null;
		}
	}


	@Override
	public String getTypeName()
	{
		return "mme_authtoken";
	}


	public MMeIdentity getIdentity()
	{
		return identity;
	}

	public final static Parcelable.Creator<MMeAuthToken> CREATOR = new Parcelable.Creator<MMeAuthToken>()
	{

		@Override
		public MMeAuthToken createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public MMeAuthToken readFromParcel(Parcel pParcel)
		{
			MMeAuthToken result = new MMeAuthToken();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public MMeAuthToken[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public MMeAuthToken[] newTypedArray(int pArgument)
		{
			return new MMeAuthToken[pArgument];
		}
	};

}
