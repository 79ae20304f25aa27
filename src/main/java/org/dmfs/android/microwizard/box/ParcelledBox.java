package org.dmfs.android.microwizard.box;

import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.common.single.Single;

/**
 * Generic {@link Single} implementation that resolves a parcelable {@link Box} from a parcel.
 *
 * @param <T>
 *         The type of the value.
 */
public final class ParcelledBox<T> implements Single<T>
{
    private final Parcelable parcelable;


    /**
     * Create a new {@link ParcelledBox} from the given {@link Parcel}.
     *
     * @param in
     *         The {@link Parcel}.
     */
    public ParcelledBox(Parcel in)
    {
        // The library's own class loader is used so that the nested box classes can be resolved
        // while unparcelling.
        this((Parcelable) in.readParcelable(ParcelledBox.class.getClassLoader()));
    }


    /**
     * Create a new {@link ParcelledBox} wrapping the given {@link Parcelable} instance. It must be an instance of {@link Box}.
     *
     * @param value
     *         The parcelled {@link Box}.
     */
    public ParcelledBox(Parcelable value)
    {
        this.parcelable = value;
    }


    @SuppressWarnings("unchecked")
    @Override
    public T value()
    {
        // The cast is unchecked. A Parcelable that is not a Box fails here with a
        // ClassCastException rather than at construction, and a mismatched T only fails where the
        // result is used.
        return ((Box<T>) parcelable).value();
    }
}
