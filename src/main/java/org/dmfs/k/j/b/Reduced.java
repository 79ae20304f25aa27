package org.dmfs.k.j.b;

import org.dmfs.common.function.BiFunction;
import org.dmfs.common.single.Single;


/**
 * The result of combining all elements of an {@link Iterable} with an accumulator, starting from a seed.
 * 
 * @param <A>
 *            The type of the accumulator.
 * @param <T>
 *            The type of the elements.
 */
public final class Reduced<A, T> implements Single<A>
{
	private final A mSeed;
	private final BiFunction<A, T, A> mFunction;
	private final Iterable<T> mElements;


	public Reduced(A seed, BiFunction<A, T, A> function, Iterable<T> elements)
	{
		mSeed = seed;
		mFunction = function;
		mElements = elements;
	}


	@Override
	public A value()
	{
		A result = mSeed;
		for (T element : mElements)
		{
			result = mFunction.value(result, element);
		}
		return result;
	}
}
