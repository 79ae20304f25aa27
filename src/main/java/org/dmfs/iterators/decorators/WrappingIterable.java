package org.dmfs.iterators.decorators;

import java.util.Iterator;


/**
 * An {@link Iterable} that hands out the {@link Iterator}s of another one.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class WrappingIterable<T> implements Iterable<T>
{
	private final Iterable<T> mDelegate;


	public WrappingIterable(Iterable<T> delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public Iterator<T> iterator()
	{
		return mDelegate.iterator();
	}
}
