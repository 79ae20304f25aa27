package org.dmfs.functional.providers;

/**
 * Provides a value, which may fail.
 * 
 * @param <T>
 *            The type of the value.
 */
public interface Provider<T>
{
	T value() throws Exception;
}
