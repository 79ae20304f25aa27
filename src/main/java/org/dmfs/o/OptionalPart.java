package org.dmfs.o;

/**
 * A part of a URI that may be absent.
 *
 * @param <T>
 *            The type of the part.
 */
public final class OptionalPart<T>
{
    private final T mValue;


    public OptionalPart(T value)
    {
        mValue = value;
    }


    /**
     * Whether the part is present.
     */
    public boolean a()
    {
        return mValue != null;
    }


    /**
     * The part, <code>null</code> if it's absent.
     */
    public T c()
    {
        return mValue;
    }
}
