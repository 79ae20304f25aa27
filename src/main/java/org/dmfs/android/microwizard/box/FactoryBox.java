package org.dmfs.android.microwizard.box;

import android.os.Parcel;

import org.dmfs.common.function.Function;
import org.dmfs.common.single.Single;

/**
 * Simple {@link Box} that resolves to an object through a factory method.
 *
 * @param <T>
 *         The type this box holds.
 */
public abstract class FactoryBox<T extends Object> implements Box<T>
{

    /**
     * {@link Creator} implementation for {@link FactoryBox}es that are created by a simple factory method.
     *
     * @param <T>
     *         The type this box holds.
     */
    public final static class FactoryBoxCreator<T> implements Creator<T>
    {
        private final Single<T> factory;
        private final Function<Integer, T[]> arrayCreator;


        /**
         * Construct a {@link FactoryBoxCreator} by means of the factory method.
         *
         * @param factory
         *         The factory.
         * @param arrayCreator
         *         Creator for allocating a new array of {@link Box}es.
         */
        public FactoryBoxCreator(Single<T> factory, Function<Integer, T[]> arrayCreator)
        {
            this.factory = factory;
            this.arrayCreator = arrayCreator;
        }


        @Override
        public T createFromParcel(Parcel source)
        {
            // Nothing is read from the parcel, which matches writeToParcel writing nothing. The
            // unparcelled value is whatever the creator's own factory produces.
            return factory.value();
        }


        @Override
        public T[] newArray(int size)
        {
            return arrayCreator.value(size);
        }
    }

    /**
     * The factory that creates the objects.
     */
    private final Single<T> factory;


    /**
     * Create a new {@link FactoryBox};
     *
     * @param factory
     *         A factory that creates objects of type T.
     */
    public FactoryBox(Single<T> factory)
    {
        this.factory = factory;
    }


    @Override
    public final int describeContents()
    {
        return 0;
    }


    @Override
    public final T value()
    {
        // The factory is called again on each value() call, so the result is not shared between
        // calls unless the factory shares it.
        return factory.value();
    }


    /**
     * The box holds no state besides its factory, and the reading side supplies that factory
     * through FactoryBoxCreator, so the parcel stays empty.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // nothing to write here
    }
}
