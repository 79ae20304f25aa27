package org.dmfs.n;

import java.util.ArrayList;


/**
 * A {@link java.util.Collection} of the elements of an {@link Iterable}.
 * 
 * @param <T>
 *            The type of the elements.
 */
public final class Collected<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;


	public Collected(Iterable<T> elements)
	{
		for (T element : elements)
		{
			add(element);
		}
	}
}
