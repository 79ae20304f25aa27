package org.dmfs.android.content;

/**
 * An {@link Operation} that inserts a row.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface InsertOperation<T> extends Operation<T>
{
}
