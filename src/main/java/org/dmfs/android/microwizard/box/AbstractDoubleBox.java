package org.dmfs.android.microwizard.box;

import android.os.Parcel;

import org.dmfs.common.function.BiFunction;
import org.dmfs.common.function.Function;

/**
 * Abstract {@link Box} implementation which combines two {@link Boxable}s into one.
 *
 * @param <U>
 *         First {@link Boxable}
 * @param <V>
 *         Second {@link Boxable}
 * @param <T>
 *         Common base class of both {@link Boxable}s
 */
public abstract class AbstractDoubleBox<U extends Boxable<U>, V extends Boxable<V>, T extends Boxable<T>> implements Box
{

    /**
     * The first {@link Boxable}.
     */
    private final U first;

    /**
     * The second {@link Boxable}.
     */
    private final V second;

    /**
     * The combiner that creates a unified value object from the two {@link Boxable}s.
     */
    private final BiFunction<U, V, T> combiner;


    /**
     * Construct an {@link AbstractDoubleBox}.
     *
     * @param first
     *         The first {@link Boxable}.
     * @param second
     *         The second {@link Boxable}.
     * @param combiner
     *         The combiner that creates a unified value object from the two {@link Boxable}s.
     */
    protected AbstractDoubleBox(U first, V second, BiFunction<U, V, T> combiner)
    {
        // The combiner is not written to the parcel, so the creator must hand an equivalent one to
        // the subclass when it rebuilds the box.
        this.first = first;
        this.second = second;
        this.combiner = combiner;
    }


    /**
     * Compute the combined value.
     *
     * @return The result of the value combiner applied to the two values in this box.
     */
    public final T combine()
    {
        // The combiner runs again on every call and nothing is cached, so each value() call pays
        // for the combination.
        return combiner.value(first, second);
    }


    @Override
    public final int describeContents()
    {
        return 0;
    }


    @Override
    public T value()
    {
        return combine();
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // The order is part of the parcel format: first is written before second, and
        // DoubleBoxCreator.createBox reads them back in that order. Swapping either side hands the
        // wrong value to each slot.
        dest.writeParcelable(first.boxed(), flags);
        dest.writeParcelable(second.boxed(), flags);
    }


    /**
     * {@link Creator} for {@link AbstractDoubleBox} instances.
     *
     * @param <U>
     *         First {@link Boxable}
     * @param <V>
     *         Second {@link Boxable}
     * @param <T>
     *         Common base class of both {@link Boxable}s
     */
    public static final class DoubleBoxCreator<U extends Boxable<U>, V extends Boxable<V>, T extends Boxable<T>> implements Creator
    {
        /**
         * The factory for generating a new {@link Box} with the given {@link Boxable}s.
         */
        private final BiFunction<U, V, Box<T>> boxCreator;

        /**
         * Creator for allocating a new {@link Box} array.
         */
        private final Function<Integer, Box<T>[]> arrayCreator;


        /**
         * Construct a {@link DoubleBoxCreator}.
         *
         * @param boxCreator
         *         Factory for creating a new boxes.
         * @param arrayCreator
         *         Creator for allocating a new array of boxes.
         */
        public DoubleBoxCreator(BiFunction<U, V, Box<T>> boxCreator, Function<Integer, Box<T>[]> arrayCreator)
        {
            this.boxCreator = boxCreator;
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
            // This must read in the same order as writeToParcel, first and then second.
            final ParcelledBox<U> first = new ParcelledBox<U>(source);
            final ParcelledBox<V> second = new ParcelledBox<V>(source);
            // Both parcelled boxes are unboxed here, so boxCreator receives the plain Boxable
            // values and not their boxes.
            return boxCreator.value(first.value(), second.value());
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
