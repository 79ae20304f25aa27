package org.dmfs.android.e.c;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dmfs.android.content.Projection;


/**
 * The columns of two {@link Projection}s, each one once.
 * 
 * @param <T>
 *            The contract of the table.
 */
public final class CompositeProjection<T> implements Projection<T>
{
	private final Projection<T> mFirst;
	private final Projection<T> mSecond;


	public CompositeProjection(Projection<T> first, Projection<T> second)
	{
		mFirst = first;
		mSecond = second;
	}


	@Override
	public String[] toArray()
	{
		Set<String> columns = new LinkedHashSet<String>(Arrays.asList(mFirst.toArray()));
		columns.addAll(Arrays.asList(mSecond.toArray()));
		return columns.toArray(new String[columns.size()]);
	}
}
