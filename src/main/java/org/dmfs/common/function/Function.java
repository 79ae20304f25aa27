package org.dmfs.common.function;

/**
 * A function of one argument.
 * 
 * @param <F>
 *            The type of the argument.
 * @param <T>
 *            The type of the result.
 */
public interface Function<F, T>
{
	T value(F argument);
}
