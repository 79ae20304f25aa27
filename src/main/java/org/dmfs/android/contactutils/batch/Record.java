package org.dmfs.android.contactutils.batch;

/**
 * A record that a {@link BatchJob} processes. {@link RecordSource}s hand them out in batches.
 */
public interface Record
{
}
