package org.dmfs.android.cursors;

import java.io.Closeable;
import java.util.Iterator;


/**
 * An {@link Iterator} over the rows of a cursor that must be closed when done.
 * 
 * @param <E>
 *            The type of the elements.
 */
public interface CursorIterator<E> extends Iterator<E>, Closeable
{
}
