package org.dmfs.android.content.transaction;

/**
 * The context a {@link org.dmfs.android.content.Selection} is resolved in.
 */
public interface TransactionContext
{
}
