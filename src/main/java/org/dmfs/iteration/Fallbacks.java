package org.dmfs.iteration;

import java.util.Collections;


/**
 * Values to fall back to.
 */
public final class Fallbacks
{
	private Fallbacks()
	{
	}


	/**
	 * Returns an empty {@link Iterable}.
	 */
	public static <T> Iterable<T> emptyIterable()
	{
		return Collections.emptyList();
	}
}
