/*
 * Sends a Parcelable value as a local broadcast whose action is the stored name, with the value
 * under EXTRA_VALUE. A LocalBroadcastCage registered for that same name reads the extra back and
 * hands it to its listener.
 */
package org.dmfs.pigeonpost.localbroadcast;

import org.dmfs.pigeonpost.Pigeon;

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
public final class LocalBroadcastPigeon<T extends Parcelable> implements Pigeon<T>
{
    /**
     * Package-visible so LocalBroadcastCage reads the value under this same extra key.
     */
    final static String EXTRA_VALUE = "org.dmfs.pigeonpost.VALUE";

    private final String mName;


    public LocalBroadcastPigeon(String name)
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
        // The name is the only state, so a pigeon rebuilt by CREATOR from this parcel targets the
        // same broadcast.
        dest.writeString(mName);
    }

    @SuppressWarnings("rawtypes")
    public final static Creator<LocalBroadcastPigeon> CREATOR = new Creator<LocalBroadcastPigeon>()
    {
        @Override
        public LocalBroadcastPigeon createFromParcel(Parcel in)
        {
            return new LocalBroadcastPigeon(in.readString());
        }


        @Override
        public LocalBroadcastPigeon[] newArray(int size)
        {
            return new LocalBroadcastPigeon[size];
        }
    };
}
