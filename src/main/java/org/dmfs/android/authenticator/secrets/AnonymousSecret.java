/*
 * Anonymous StoredSecret with no fields: the Context constructor hands only the Context to
 * StoredSecret, parseFields ignores its input, and the CREATOR restores instances from a Parcel
 * via the private constructor and initFromParcel.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Anonymous secret used by anonymous, authentication-less accesses, that act like an authentication is performed.
 *
 */
public class AnonymousSecret extends StoredSecret
{
	private AnonymousSecret()
	{
		/* used by the creator */
	}


	public AnonymousSecret(Context pContext)
	{
		super(pContext);
	}


	/**
	 * Ignores pString, since this secret stores no fields.
	 */
	@Override
	protected void parseFields(String pString)
	{

	}


	@Override
	public String getTypeName()
	{
		return "anonymous_secret";
	}

	public static final Parcelable.Creator<AnonymousSecret> CREATOR = new Parcelable.Creator<AnonymousSecret>()
	{

		@Override
		public AnonymousSecret createFromParcel(Parcel pParcel)
		{
			return readFromParcel(pParcel);
		}


		public AnonymousSecret readFromParcel(Parcel pParcel)
		{
			// The no-argument constructor leaves everything to initFromParcel.
			AnonymousSecret result = new AnonymousSecret();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public AnonymousSecret[] newArray(int pArgument)
		{
			return newTypedArray(pArgument);
		}


		public AnonymousSecret[] newTypedArray(int pArgument)
		{
			return new AnonymousSecret[pArgument];
		}
	};

}
