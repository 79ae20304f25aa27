package org.dmfs.android.contactutils.batch;

import java.util.Iterator;

/**
 * A source of record batches: each {@link #next()} returns a <code>Record[]</code>.
 */
public interface RecordSource extends Iterator<Object>
{
}
