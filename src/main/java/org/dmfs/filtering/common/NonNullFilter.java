package org.dmfs.filtering.common;

import org.dmfs.iterators.Filtering.Filter;


/**
 * A {@link Filter} that accepts all elements but <code>null</code>.
 */
public final class NonNullFilter<T> implements Filter<T>
{
	@Override
	public boolean accept(T element)
	{
		return element != null;
	}
}
