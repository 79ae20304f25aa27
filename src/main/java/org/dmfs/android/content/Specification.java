package org.dmfs.android.content;

/**
 * Describes the rows a {@link Query} returns.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface Specification<T>
{
}
