package org.dmfs.pigeonpost.localbroadcast;

import org.dmfs.pigeonpost.b_2;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;


/**
 * A pigeon that sends its value as a local broadcast of the given name.
 *
 * @param <T>
 *            The type of the value.
 */
public final class a_2<T extends Parcelable> implements b_2<T>
{
    final static String EXTRA_VALUE = "org.dmfs.pigeonpost.VALUE";

    private final String mName;


    public a_2(String name)
    {
        mName = name;
    }


    @Override
    public void a(Context context, T value)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(mName).putExtra(EXTRA_VALUE, value));
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
    }

    @SuppressWarnings("rawtypes")
    public final static Creator<a_2> CREATOR = new Creator<a_2>()
    {
        @Override
        public a_2 createFromParcel(Parcel in)
        {
            return new a_2(in.readString());
        }


        @Override
        public a_2[] newArray(int size)
        {
            return new a_2[size];
        }
    };
}
