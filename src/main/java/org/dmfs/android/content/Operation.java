package org.dmfs.android.content;

/**
 * An operation on the rows of a content provider table.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface Operation<T>
{
}
