package org.dmfs.iterators;

/**
 * Filtering of elements.
 */
public final class Filtering
{
	/**
	 * Decides which elements pass.
	 * 
	 * @param <T>
	 *            The type of the elements.
	 */
	public interface Filter<T>
	{
		/**
		 * Returns whether the given element passes.
		 */
		boolean accept(T element);
	}


	private Filtering()
	{
	}
}
