/*
 * User credentials held as two character sequences that can be written to and read from a Parcel.
 * The public constructor copies a() and b() of any UserCredentials. CREATOR rebuilds an instance
 * from the two strings, read in the order they were written.
 */
package com.taltevel.smoothsetup.utils.usercredentials;

import android.os.Parcel;

import org.dmfs.g.f.a.UserCredentials;


/**
 * User credentials that can be parcelled.
 */
public final class Parcelable implements UserCredentials, android.os.Parcelable
{
	private final CharSequence mUsername;
	private final CharSequence mPassword;


	public Parcelable(UserCredentials credentials)
	{
		this(credentials.a(), credentials.b());
	}


	private Parcelable(CharSequence username, CharSequence password)
	{
		mUsername = username;
		mPassword = password;
	}


	@Override
	public CharSequence a()
	{
		return mUsername;
	}


	@Override
	public CharSequence b()
	{
		return mPassword;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Each sequence is flattened to a String, a() first and b() second. createFromParcel reads
		// them back in that order.
		dest.writeString(mUsername.toString());
		dest.writeString(mPassword.toString());
	}


	public final static Creator<Parcelable> CREATOR = new Creator<Parcelable>()
	{
		@Override
		public Parcelable createFromParcel(Parcel source)
		{
			return new Parcelable(source.readString(), source.readString());
		}


		@Override
		public Parcelable[] newArray(int size)
		{
			return new Parcelable[size];
		}
	};
}
