/*
 * Pairs an account with the credentials the user entered and lets the pair be boxed for
 * parcelling. boxed wraps it in a DetailsBox, which writes the account and the credentials as two
 * parcelables. On reading, the box rebuilds a BasicAccountDetails from them.
 */
package com.taltevel.smoothsetup.utils;

import android.os.Parcel;

import com.taltevel.smoothsetup.model.Account;

import org.dmfs.android.microwizard.box.Box;
import org.dmfs.g.f.a.UserCredentials;


/**
 * {@link AccountDetails} of an account and the credentials the user entered for it.
 */
public final class BasicAccountDetails implements AccountDetails
{
	private final Account mAccount;
	private final UserCredentials mCredentials;


	public BasicAccountDetails(Account account, UserCredentials credentials)
	{
		mAccount = account;
		mCredentials = credentials;
	}


	@Override
	public Account getAccount()
	{
		return mAccount;
	}


	@Override
	public UserCredentials getAccountInfo()
	{
		return mCredentials;
	}


	@Override
	public Box<AccountDetails> boxed()
	{
		return new DetailsBox(this);
	}


	private final static class DetailsBox implements Box<AccountDetails>
	{
		private final AccountDetails mDetails;


		DetailsBox(AccountDetails details)
		{
			mDetails = details;
		}


		@Override
		public AccountDetails value()
		{
			return mDetails;
		}


		@Override
		public int describeContents()
		{
			return 0;
		}


		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeParcelable(mDetails.getAccount(), flags);
			// The credentials are wrapped in the parcelable credentials class because
			// UserCredentials itself need not be parcelable. Reading yields that wrapper, which
			// still implements UserCredentials.
			dest.writeParcelable(new com.taltevel.smoothsetup.utils.usercredentials.Parcelable(mDetails.getAccountInfo()), flags);
		}


		public final static Creator<DetailsBox> CREATOR = new Creator<DetailsBox>()
		{
			@Override
			public DetailsBox createFromParcel(Parcel source)
			{
				// The app's class loader is passed so readParcelable can find the app's own
				// parcelable classes. The reads follow the write order, with the account first.
				ClassLoader loader = getClass().getClassLoader();
				Account account = source.readParcelable(loader);
				UserCredentials credentials = source.readParcelable(loader);
				return new DetailsBox(new BasicAccountDetails(account, credentials));
			}


			@Override
			public DetailsBox[] newArray(int size)
			{
				return new DetailsBox[size];
			}
		};
	}
}
