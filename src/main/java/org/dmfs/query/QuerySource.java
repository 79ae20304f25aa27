package org.dmfs.query;

/**
 * The source of the bytes that the {@link Query}s of a scanner read.
 */
public interface QuerySource
{
}
