package org.dmfs.pigeonpost.localbroadcast;

import java.lang.ref.WeakReference;

import org.dmfs.pigeonpost.Cage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;


/**
 * A cage that receives the local broadcasts of the given name and hands their values to a listener. It listens from its creation on and holds the
 * listener weakly, so a listener that is gone (an activity that was destroyed) is not kept alive by it.
 *
 * @param <T>
 *            The type of the values.
 */
public final class LocalBroadcastCage<T extends Parcelable> implements Cage<T>
{
    private final String mName;


    public LocalBroadcastCage(Context context, String name, a_3 listener)
    {
        mName = name;
        final WeakReference<a_3> listenerReference = new WeakReference<a_3>(listener);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                a_3 listener = listenerReference.get();
                if (listener == null)
                {
                    // the listener is gone, so is this cage
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    return;
                }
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
