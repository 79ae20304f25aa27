package org.dmfs.n.c;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;


/**
 * A {@link Collection} that stands for another one.
 * 
 * @param <T>
 *            The type of the elements.
 */
public abstract class DelegatingCollection<T> extends AbstractCollection<T>
{
	private final Collection<T> mDelegate;


	public DelegatingCollection(Collection<T> delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public final Iterator<T> iterator()
	{
		return mDelegate.iterator();
	}


	@Override
	public final int size()
	{
		return mDelegate.size();
	}
}
