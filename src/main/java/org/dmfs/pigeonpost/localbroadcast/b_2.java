package org.dmfs.pigeonpost.localbroadcast;

import org.dmfs.pigeonpost.a_2;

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
public final class b_2<T extends Parcelable> implements a_2<T>
{
    private final String mName;


    public b_2(Context context, String name, final a_3 listener)
    {
        mName = name;
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                listener.onPigeonReturn(intent.getParcelableExtra(org.dmfs.pigeonpost.localbroadcast.a_2.EXTRA_VALUE));
            }
        }, new IntentFilter(name));
    }


    @Override
    public org.dmfs.pigeonpost.b_2<T> a()
    {
        return new org.dmfs.pigeonpost.localbroadcast.a_2<T>(mName);
    }
}
