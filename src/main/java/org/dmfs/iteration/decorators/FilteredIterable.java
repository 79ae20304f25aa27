package org.dmfs.iteration.decorators;

import java.util.Iterator;

import org.dmfs.iterators.Filtering.Filter;
import org.dmfs.iterators.decorators.FilteredIterator;


/**
 * An {@link Iterable} of the elements of another {@link Iterable} that a {@link Filter} accepts.
 * 
 * @param <F>
 *            The type the {@link Filter} takes.
 * @param <T>
 *            The type of the elements.
 */
public final class FilteredIterable<F, T extends F> implements Iterable<T>
{
	private final Iterable<T> mDelegate;
	private final Filter<F> mFilter;


	public FilteredIterable(Iterable<T> delegate, Filter<F> filter)
	{
		mDelegate = delegate;
		mFilter = filter;
	}


	@Override
	public Iterator<T> iterator()
	{
		return new FilteredIterator<T>(mDelegate.iterator(), mFilter);
	}
}
