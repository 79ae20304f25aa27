package org.dmfs.pigeonpost;

import android.content.Context;
import android.os.Parcelable;


/**
 * A pigeon: carries a value back to its cage. It is {@link Parcelable}, so it can be handed to another component (like a Fragment) that sends the value.
 *
 * @param <T>
 *            The type of the value.
 */
public interface Pigeon<T> extends Parcelable
{
    /**
     * Sends the given value to the cage.
     */
    public void a(Context context, T value);
}
