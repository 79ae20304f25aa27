package org.dmfs.common.function;

/**
 * A function of two arguments.
 * 
 * @param <A>
 *            The type of the first argument.
 * @param <B>
 *            The type of the second argument.
 * @param <T>
 *            The type of the result.
 */
public interface BiFunction<A, B, T>
{
	T value(A first, B second);
}
