package org.dmfs.android.content;

/**
 * The columns a {@link Query} returns.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface Projection<T>
{
	/**
	 * Returns the column names.
	 */
	String[] toArray();
}
