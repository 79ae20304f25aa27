package org.dmfs.android.microwizard.box;

import android.os.Parcel;

import org.dmfs.common.function.Function;

/**
 * Abstract {@link Box} implementation which wraps a single {@link Boxable} and resolves it through a value factory
 *
 * @param <V>
 *         The {@link Boxable} we wrap.
 * @param <T>
 *         The base type of V and all other {@link Boxable}s to match this.
 */
public abstract class AbstractSingleBox<V extends Boxable<V>, T extends Boxable<T>> implements Box
{

    /**
     * The {@link Boxable} we wrap.
     */
    private final V value;
    /**
     * The factory that is used to create a new instance of T from the value.
     */
    private final Function<V, T> factory;


    /**
     * Construct an {@link AbstractSingleBox}.
     *
     * @param value
     *         The {@link Boxable} we wrap.
     * @param factory
     *         The factory that is used to create a new instance of T from the value.
     */
    protected AbstractSingleBox(V value, Function<V, T> factory)
    {
        // The factory is not parcelled, so SingleBoxCreator must supply an equivalent one through
        // boxCreate when the box is read back.
        this.value = value;
        this.factory = factory;
    }


    /**
     * Resolve the value in the box using a factory.
     *
     * @return The result of the given factory for the value in this box.
     */
    public final T resolve()
    {
        // The factory is applied on every call and the result is not cached.
        return factory.value(value);
    }


    @Override
    public final int describeContents()
    {
        return 0;
    }


    @Override
    public T value()
    {
        return resolve();
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // Only the boxed form of the wrapped value goes into the parcel.
        // SingleBoxCreator.createBox reads exactly this one parcelable back.
        dest.writeParcelable(value.boxed(), flags);
    }


    /**
     * {@link Creator} for {@link AbstractSingleBox} instances.
     *
     * @param <V>
     *         The {@link Boxable} we wrap.
     * @param <T>
     *         The base type of V and all other {@link Boxable}s to match this.
     */
    public static final class SingleBoxCreator<V extends Boxable<V>, T extends Boxable<T>> implements Creator
    {
        /**
         * The factory for generating a new {@link Box} with the given {@link Boxable} as argument.
         */
        private final Function<V, Box<T>> boxCreate;
        /**
         * Creator for allocating a new {@link Box} array.
         */
        private final Function<Integer, Box<T>[]> arrayCreator;


        /**
         * Construct a {@link SingleBoxCreator}.
         *
         * @param boxCreator
         *         Factory for creating a new boxes.
         * @param arrayCreator
         *         Creator for allocating a new array of boxes.
         */
        public SingleBoxCreator(Function<V, Box<T>> boxCreator, Function<Integer, Box<T>[]> arrayCreator)
        {
            this.boxCreate = boxCreator;
            this.arrayCreator = arrayCreator;
        }


        /**
         * Create a {@link Box} from the given parcel.
         *
         * @param source
         *         The parcel to read from.
         *
         * @return The new box.
         */
        public final Box<T> createBox(Parcel source)
        {
            // This reads the single parcelable written by writeToParcel and unboxes it before
            // boxCreate rebuilds the box around it.
            final ParcelledBox<V> valueBox = new ParcelledBox<V>(source);
            return boxCreate.value(valueBox.value());
        }


        /**
         * Allocate an array of boxes.
         *
         * @param size
         *         The size of the array.
         *
         * @return The new array.
         */
        public final Box<T>[] newBoxArray(int size)
        {
            // The subclass allocates the typed array because a generic Box<T>[] cannot be created
            // here.
            return arrayCreator.value(size);
        }


        @Override
        public Object createFromParcel(Parcel source)
        {
            return createBox(source);
        }


        @Override
        public Object[] newArray(int size)
        {
            return newBoxArray(size);
        }
    }
}
