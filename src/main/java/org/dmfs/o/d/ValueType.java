package org.dmfs.o.d;

/**
 * The type of a parameter value: how it's read from and written to text.
 *
 * @param <T>
 *            The type of the value.
 */
public interface ValueType<T>
{
    /**
     * Reads a value from its text.
     */
    public T a(CharSequence text);


    /**
     * Writes a value as text.
     */
    public CharSequence b(T value);
}
