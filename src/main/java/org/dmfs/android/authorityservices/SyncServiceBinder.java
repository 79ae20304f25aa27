/*
 * IBinder for a sync service that connects with a success and failure callback, reads and writes
 * values keyed by Encoding, and supplies an icon.
 */
package org.dmfs.android.authorityservices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import org.dmfs.xml.Encoding;

public interface SyncServiceBinder
        extends IBinder
{
    /**
     * Registered via connect, with one callback for success and one for failure.
     */
    public interface SyncListener
    {
        public void onSuccess();

        public void onFailure();
    }

    public void reset();

    public void disconnect();

    public void connect( SyncListener listener );

    /**
     * The value is typed by its Encoding key, so callers need no cast.
     */
    public <V> V getValue (Encoding<V> trait);

    public <V> V setValue (Encoding<V> trait, V value);

    public boolean hasValue (Encoding<?> property);

    public Drawable getIcon (Context context);
}
