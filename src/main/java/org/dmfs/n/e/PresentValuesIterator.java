package org.dmfs.n.e;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.dmfs.iterators.BaseIterator;
import org.dmfs.values.OptionalValue;


/**
 * An {@link Iterator} of the values of the present {@link OptionalValue}s of another {@link Iterator}.
 * 
 * @param <T>
 *            The type of the values.
 */
public final class PresentValuesIterator<T> extends BaseIterator<T>
{
	private final Iterator<? extends OptionalValue> mDelegate;
	private OptionalValue mNext;


	public PresentValuesIterator(Iterator<? extends OptionalValue> delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public boolean hasNext()
	{
		while (mNext == null && mDelegate.hasNext())
		{
			OptionalValue next = mDelegate.next();
			if (next.isPresent())
			{
				mNext = next;
			}
		}
		return mNext != null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public T next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("no further present values");
		}
		OptionalValue result = mNext;
		mNext = null;
		return (T) result.value(null);
	}
}
