package org.dmfs.mimedir;

import java.util.Set;

/**
 * Two-way conversion between a typed value and a set of strings. accepts tells whether a given
 * string can be handled before it is converted.
 */
public interface ValueConverter<T> {

    /**
     * Convert this property's value to a set of values.
     *
     * @param propertyValue
     *            The value of a {@link ContentProperty} property value.
     *
     * @return A new {@link Set} containing the converted values.
     */
    public Set<String> toValues(T propertyValue);

    /**
     * Convert a set a values to this property's value.
     *
     * @param values
     *            The values to convert.
     *
     * @return The converted values.
     */
    public T fromValues(Set<String> values);

    /**
     * Indicates whether a converter is able to handle a specific value.
     *
     * @param value
     *            The value to test.
     *
     * @return <code>true</code> if the converter is able to handle the value, <code>false</code> otherwise.
     */
    public boolean accepts(String value);
}
