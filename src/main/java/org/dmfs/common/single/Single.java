package org.dmfs.common.single;

/**
 * A single value.
 * 
 * @param <T>
 *            The type of the value.
 */
public interface Single<T>
{
	T value();
}
