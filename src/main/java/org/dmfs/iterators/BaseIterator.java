package org.dmfs.iterators;

import java.util.Iterator;


/**
 * An {@link Iterator} that doesn't support {@link #remove()}.
 * 
 * @param <E>
 *            The type of the elements.
 */
public abstract class BaseIterator<E> implements Iterator<E>
{
	@Override
	public final void remove()
	{
		throw new UnsupportedOperationException("remove is not supported by this iterator");
	}
}
