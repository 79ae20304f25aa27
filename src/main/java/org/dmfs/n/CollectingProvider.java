package org.dmfs.n;

import org.dmfs.functional.providers.Provider;


/**
 * Provides the elements of an {@link Iterable} collected in a {@link java.util.Collection}, so any failure to iterate them shows when the value is taken.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class CollectingProvider<T> implements Provider<Iterable<T>>
{
	private final Iterable<T> mElements;


	public CollectingProvider(Iterable<T> elements)
	{
		mElements = elements;
	}


	@Override
	public Iterable<T> value()
	{
		return new Collected<T>(mElements);
	}
}
