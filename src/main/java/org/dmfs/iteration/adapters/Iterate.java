package org.dmfs.iteration.adapters;

import java.util.Collection;
import java.util.Iterator;


/**
 * Iterates the elements of an {@link Iterable} after collecting all of them into a {@link Collection}, so the source may change while they are iterated.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class Iterate<T> implements Iterable<T>
{
	private final Iterable<T> mSource;
	private final Collection<T> mCollector;


	public Iterate(Iterable<T> source, Collection<T> collector)
	{
		mSource = source;
		mCollector = collector;
	}


	@Override
	public Iterator<T> iterator()
	{
		mCollector.clear();
		for (T element : mSource)
		{
			mCollector.add(element);
		}
		return mCollector.iterator();
	}
}
