package org.dmfs.iterators.decorators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.dmfs.iterators.BaseIterator;
import org.dmfs.iterators.Filtering.Filter;


/**
 * An {@link Iterator} of the elements of another {@link Iterator} that a {@link Filter} accepts.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class FilteredIterator<T> extends BaseIterator<T>
{
	private final Iterator<T> mDelegate;
	private final Filter<? super T> mFilter;
	private T mNext;
	private boolean mHasNext;


	public FilteredIterator(Iterator<T> delegate, Filter<? super T> filter)
	{
		mDelegate = delegate;
		mFilter = filter;
		moveOn();
	}


	@Override
	public boolean hasNext()
	{
		return mHasNext;
	}


	@Override
	public T next()
	{
		if (!mHasNext)
		{
			throw new NoSuchElementException("no further elements");
		}
		T result = mNext;
		moveOn();
		return result;
	}


	private void moveOn()
	{
		mHasNext = false;
		mNext = null;
		while (mDelegate.hasNext())
		{
			T next = mDelegate.next();
			if (mFilter.accept(next))
			{
				mNext = next;
				mHasNext = true;
				return;
			}
		}
	}
}
