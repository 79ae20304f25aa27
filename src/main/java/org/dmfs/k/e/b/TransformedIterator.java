package org.dmfs.k.e.b;

import java.util.Iterator;

import org.dmfs.common.function.Function;
import org.dmfs.iterators.BaseIterator;


/**
 * An {@link Iterator} of the results of a {@link Function} of the elements of another {@link Iterator}.
 * 
 * @param <F>
 *            The type of the original elements.
 * @param <T>
 *            The type of the results.
 */
public final class TransformedIterator<F, T> extends BaseIterator<T>
{
	private final Function<F, T> mFunction;
	private final Iterator<F> mDelegate;


	public TransformedIterator(Function<F, T> function, Iterator<F> delegate)
	{
		mFunction = function;
		mDelegate = delegate;
	}


	@Override
	public boolean hasNext()
	{
		return mDelegate.hasNext();
	}


	@Override
	public T next()
	{
		return mFunction.value(mDelegate.next());
	}
}
