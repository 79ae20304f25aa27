package org.dmfs.k.i.a;

import org.dmfs.iterators.Filtering.Filter;


/**
 * A {@link Filter} that accepts the elements all of the given {@link Filter}s accept.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class AllOf<T> implements Filter<T>
{
	private final Filter<T>[] mFilters;


	@SafeVarargs
	public AllOf(Filter<T>... filters)
	{
		mFilters = filters;
	}


	@Override
	public boolean accept(T element)
	{
		for (Filter<T> filter : mFilters)
		{
			if (!filter.accept(element))
			{
				return false;
			}
		}
		return true;
	}
}
