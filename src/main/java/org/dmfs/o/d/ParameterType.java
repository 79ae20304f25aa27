package org.dmfs.o.d;

/**
 * A parameter of a certain name and value type.
 *
 * @param <T>
 *            The type of the value.
 */
public interface ParameterType<T>
{
    /**
     * Returns the parameter with the given value.
     */
    public Parameter a(T value);


    /**
     * Reads a value of this parameter from its text.
     */
    public T b(CharSequence text);


    /**
     * The name of the parameter.
     */
    public String c();
}
