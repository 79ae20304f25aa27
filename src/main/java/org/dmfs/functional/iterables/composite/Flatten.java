/*
 * Chains the elements of several iterables lazily. Each call to iterator() takes one iterator of
 * the outer iterable and opens an inner iterable only when the current one is used up, so empty
 * inner iterables are skipped.
 */
package org.dmfs.functional.iterables.composite;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.dmfs.iterators.BaseIterator;


/**
 * The elements of several {@link Iterable}s, one after the other.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class Flatten<T> implements Iterable<T>
{
	private final Iterable<? extends Iterable<T>> mIterables;


	public Flatten(Iterable<? extends Iterable<T>> iterables)
	{
		mIterables = iterables;
	}


	@SafeVarargs
	public Flatten(Iterable<T>... iterables)
	{
		this(Arrays.asList(iterables));
	}


	@Override
	public Iterator<T> iterator()
	{
		final Iterator<? extends Iterable<T>> outer = mIterables.iterator();
		return new BaseIterator<T>()
		{
			// Starts out empty, so the first hasNext() pulls in the first inner iterable.
			private Iterator<T> mCurrent = Collections.<T> emptyList().iterator();


			@Override
			public boolean hasNext()
			{
				// Skips any run of empty iterables: for [[], [], [7]], the first hasNext() moves
				// on twice and returns true for 7.
				while (!mCurrent.hasNext() && outer.hasNext())
				{
					mCurrent = outer.next().iterator();
				}
				return mCurrent.hasNext();
			}


			@Override
			public T next()
			{
				// next() calls hasNext() so it moves past used-up iterables before it reads the
				// next element.
				if (!hasNext())
				{
					throw new NoSuchElementException("no further elements");
				}
				return mCurrent.next();
			}
		};
	}
}
