/*
 * Anonymous token type that holds no data of its own: the Context constructor passes only the
 * Context to AuthToken, parseFields reads nothing, and the CREATOR rebuilds instances from a
 * Parcel through the private constructor and initFromParcel.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Anonymous auth token used by anonymous, authentication-less accesses, that act like an authentication is performed.
 *
 */
public class AnonymousAuthToken extends AuthToken
{
	private AnonymousAuthToken()
	{
		/* used by the creator */
	}


	public AnonymousAuthToken(Context pContext)
	{
		super(pContext);
	}


	/**
	 * Nothing to parse, so any content in pString is ignored.
	 */
	@Override
	protected void parseFields(String pString)
	{

	}


	@Override
	public String getTypeName()
	{
		return "anonymous_auth_token";
	}

	public static final Parcelable.Creator<AnonymousAuthToken> CREATOR = new Parcelable.Creator<AnonymousAuthToken>()
	{

		@Override
		public AnonymousAuthToken createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public AnonymousAuthToken readFromParcel(Parcel pParcel)
		{
			// Built through the no-argument constructor, which leaves all state to initFromParcel.
			AnonymousAuthToken result = new AnonymousAuthToken();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public AnonymousAuthToken[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public AnonymousAuthToken[] newTypedArray(int pArgument)
		{
			return new AnonymousAuthToken[pArgument];
		}
	};

}
