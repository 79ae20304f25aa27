package org.dmfs.i;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.dmfs.iterators.BaseIterator;


/**
 * The elements of an {@link Iterable}, each one once, in the order they first come.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class Distinct<T> implements Iterable<T>
{
	private final Iterable<T> mDelegate;


	public Distinct(Iterable<T> delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public Iterator<T> iterator()
	{
		final Iterator<T> iterator = mDelegate.iterator();
		return new BaseIterator<T>()
		{
			private final Set<T> mSeen = new HashSet<T>();
			private T mNext;
			private boolean mHasNext;


			@Override
			public boolean hasNext()
			{
				while (!mHasNext && iterator.hasNext())
				{
					T next = iterator.next();
					if (mSeen.add(next))
					{
						mNext = next;
						mHasNext = true;
					}
				}
				return mHasNext;
			}


			@Override
			public T next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException("no further elements");
				}
				mHasNext = false;
				return mNext;
			}
		};
	}
}
