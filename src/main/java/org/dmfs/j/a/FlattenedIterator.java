package org.dmfs.j.a;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.dmfs.iterators.BaseIterator;


/**
 * The elements of the {@link Iterator}s an {@link Iterator} returns, one after the other.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class FlattenedIterator<T> extends BaseIterator<T>
{
	private final Iterator<? extends Iterator> mIterators;
	private Iterator<T> mCurrent = Collections.emptyIterator();


	public FlattenedIterator(Iterator<? extends Iterator> iterators)
	{
		mIterators = iterators;
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean hasNext()
	{
		while (!mCurrent.hasNext() && mIterators.hasNext())
		{
			mCurrent = mIterators.next();
		}
		return mCurrent.hasNext();
	}


	@Override
	public T next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("no further elements");
		}
		return mCurrent.next();
	}
}
