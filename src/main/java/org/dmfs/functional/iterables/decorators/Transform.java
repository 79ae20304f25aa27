package org.dmfs.functional.iterables.decorators;

import java.util.Iterator;

import org.dmfs.common.function.Function;
import org.dmfs.iterators.BaseIterator;


/**
 * An {@link Iterable} of the results of a {@link Function} of the elements of another {@link Iterable}.
 * 
 * @param <F>
 *            The type of the original elements.
 * @param <T>
 *            The type of the results.
 */
public final class Transform<F, T> implements Iterable<T>
{
	private final Function<F, T> mFunction;
	private final Iterable<F> mDelegate;


	public Transform(Function<F, T> function, Iterable<F> delegate)
	{
		mFunction = function;
		mDelegate = delegate;
	}


	@Override
	public Iterator<T> iterator()
	{
		final Iterator<F> iterator = mDelegate.iterator();
		return new BaseIterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}


			@Override
			public T next()
			{
				return mFunction.value(iterator.next());
			}
		};
	}
}
