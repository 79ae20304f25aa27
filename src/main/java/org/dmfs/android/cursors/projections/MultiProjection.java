/*
 * Holds column names and returns a fresh copy of the array from each toArray call, so changes by
 * callers don't reach the projection.
 */
package org.dmfs.android.cursors.projections;

import org.dmfs.android.content.Projection;


/**
 * A {@link Projection} of the given columns.
 */
public final class MultiProjection<T> implements Projection<T>
{
	private final String[] mColumns;


	public MultiProjection(String... columns)
	{
		mColumns = columns;
	}


	@Override
	public String[] toArray()
	{
		return mColumns.clone();
	}
}
