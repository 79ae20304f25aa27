package org.dmfs.android.e;

/**
 * The content provider table an operation is built for.
 */
public interface OperationTable
{
}
