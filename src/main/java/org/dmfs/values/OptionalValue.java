package org.dmfs.values;

/**
 * A value that may be absent.
 * 
 * @param <T>
 *            The type of the value.
 */
public interface OptionalValue<T>
{
	/**
	 * Returns the value, or <code>defaultValue</code> if it is absent.
	 */
	T value(T defaultValue);
}
