package com.taltevel.smoothsetup.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.nullable.NullableValue;
import org.dmfs.values.OptionalValue;


/**
 * What a new-account wizard starts with: the id of the provider to set up an account with and the user name to suggest, if any.
 */
public final class SimpleLoginRequest implements Parcelable
{
	private final String mProviderId;
	private final OptionalValue<String> mUsername;


	public SimpleLoginRequest(String providerId, OptionalValue<String> username)
	{
		mProviderId = providerId;
		mUsername = username;
	}


	public String providerId()
	{
		return mProviderId;
	}


	public OptionalValue<String> username()
	{
		return mUsername;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mProviderId);
		dest.writeString(mUsername.value(null));
	}


	public final static Creator<SimpleLoginRequest> CREATOR = new Creator<SimpleLoginRequest>()
	{
		@Override
		public SimpleLoginRequest createFromParcel(Parcel source)
		{
			return new SimpleLoginRequest(source.readString(), new NullableValue<String>(source.readString()));
		}


		@Override
		public SimpleLoginRequest[] newArray(int size)
		{
			return new SimpleLoginRequest[size];
		}
	};
}
