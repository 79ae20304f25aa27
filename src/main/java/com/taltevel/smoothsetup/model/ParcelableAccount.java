/*
 * Holds an account id and its provider and writes both into a Parcel, so the account can travel in
 * bundles and between wizard steps. writeToParcel stores the id first and then the provider as a
 * JSON string. CREATOR reads them back in the same order and rebuilds the provider as a
 * JsonProvider from that string.
 */
package com.taltevel.smoothsetup.model;

import android.os.Parcel;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.basic.JsonProvider;

import org.dmfs.http.exceptions.ProtocolException;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * An {@link Account} the setup wizard passes from step to step; its provider is parcelled in its JSON form.
 */
public final class ParcelableAccount implements Account
{
	private final String mAccountId;
	private final Provider mProvider;


	public ParcelableAccount(String accountId, Provider provider)
	{
		mAccountId = accountId;
		mProvider = provider;
	}


	@Override
	public String getAccountId()
	{
		return mAccountId;
	}


	@Override
	public Provider getProvider()
	{
		return mProvider;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The id is written before the provider, and createFromParcel reads in that order, so the
		// two must stay in step.
		dest.writeString(mAccountId);
		try
		{
			dest.writeString(JsonProvider.toJson(mProvider).toString());
		}
		catch (JSONException | ProtocolException e)
		{
			// Parcelable methods can't throw checked exceptions, so a provider that can't become
			// JSON ends the write with an unchecked exception that names the provider id.
			throw new IllegalStateException("can't parcel provider " + mProvider.getId(), e);
		}
	}


	public final static Creator<ParcelableAccount> CREATOR = new Creator<ParcelableAccount>()
	{
		@Override
		public ParcelableAccount createFromParcel(Parcel source)
		{
			String accountId = source.readString();
			try
			{
				// The provider read back is a JsonProvider over the parsed JSON, not the provider
				// class that was written.
				return new ParcelableAccount(accountId, new JsonProvider(new JSONObject(source.readString())));
			}
			catch (JSONException | ProtocolException e)
			{
				throw new IllegalStateException("can't read the provider of " + accountId, e);
			}
		}


		@Override
		public ParcelableAccount[] newArray(int size)
		{
			return new ParcelableAccount[size];
		}
	};
}
