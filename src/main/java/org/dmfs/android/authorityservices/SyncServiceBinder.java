package org.dmfs.android.authorityservices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import org.dmfs.v.a_2;

public interface SyncServiceBinder
        extends IBinder
{
    /**
     * Registered via registerListener, with one callback for success and one for failure.
     */
    public interface SyncListener
    {
        public void onSuccess();

        public void onFailure();
    }

    public void reset();

    public void disconnect();

    public void registerListener( SyncListener listener );

    /**
     * The type parameter of the key fixes the type of the returned value.
     */
    public <V> V getValue (a_2<V> trait);

    public <V> V setValue (a_2<V> trait, V value);

    public boolean hasValue (a_2<?> property);

    public Drawable getIcon (Context context);
}
