package org.dmfs.k.i.b;

import org.dmfs.iterators.Filtering.Filter;


/**
 * A {@link Filter} that stands for another one.
 * 
 * @param <T>
 *            The type of the elements.
 */
public abstract class DelegatingFilter<T> implements Filter<T>
{
	private final Filter<T> mDelegate;


	public DelegatingFilter(Filter<T> delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public final boolean accept(T element)
	{
		return mDelegate.accept(element);
	}
}
