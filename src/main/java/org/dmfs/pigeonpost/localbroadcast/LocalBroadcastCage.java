package org.dmfs.pigeonpost.localbroadcast;

import org.dmfs.pigeonpost.Cage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;


/**
 * A cage that receives the local broadcasts of the given name and hands their values to a listener. It listens from its creation on.
 *
 * @param <T>
 *            The type of the values.
 */
public final class LocalBroadcastCage<T extends Parcelable> implements Cage<T>
{
    private final String mName;


    public LocalBroadcastCage(Context context, String name, final a_3 listener)
    {
        mName = name;
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                listener.onPigeonReturn(intent.getParcelableExtra(org.dmfs.pigeonpost.localbroadcast.LocalBroadcastPigeon.EXTRA_VALUE));
            }
        }, new IntentFilter(name));
    }


    @Override
    public org.dmfs.pigeonpost.Pigeon<T> a()
    {
        return new org.dmfs.pigeonpost.localbroadcast.LocalBroadcastPigeon<T>(mName);
    }
}
