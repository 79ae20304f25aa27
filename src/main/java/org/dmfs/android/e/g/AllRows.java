/*
 * Reads every row of a query as a map of column names to strings. open runs the query once, with
 * the URI unchanged, an empty selection and no sort order. It wraps the cursor in an iterator
 * whose next copies the current row's columns into a map. The cursor is closed by close, or as
 * soon as hasNext finds no row left; each call to iterator opens a new query.
 */
package org.dmfs.android.e.g;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.UriMapper;
import org.dmfs.android.content.transaction.TransactionContext;
import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.android.e.RowSet;
import org.dmfs.common.function.Function;
import org.dmfs.nullable.NullableValue;
import org.dmfs.values.OptionalValue;

import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;


/**
 * All rows of a {@link Query} with the given {@link Projection}.
 * 
 * @param <T>
 *            The contract of the table.
 */
public final class AllRows<T> implements RowSet<T>
{
	/**
	 * Returns the builder untouched, so the query's own URI is used as it is.
	 */
	private final static UriMapper IDENTITY = new UriMapper()
	{
		@Override
		public Uri.Builder apply(Uri.Builder builder)
		{
			return builder;
		}
	};

	/**
	 * Selection with an empty clause and no arguments, so this class adds no row filter of its
	 * own.
	 */
	private final static Selection ALL = new Selection()
	{
		@Override
		public Iterable<Argument> arguments(TransactionContext context)
		{
			return java.util.Collections.emptyList();
		}


		@Override
		public CharSequence clause(TransactionContext context)
		{
			return "";
		}
	};

	private final static OptionalValue<String> NO_ORDER = new NullableValue<String>(null);

	private final Query<T> mQuery;
	private final Projection<T> mProjection;


	public AllRows(Query<T> query, Projection<T> projection)
	{
		mQuery = query;
		mProjection = projection;
	}


	@Override
	public CursorIterator<Row> open()
	{
		final Cursor cursor;
		try
		{
			// The RemoteException is rethrown unchecked because open declares no checked
			// exception.
			cursor = mQuery.query(IDENTITY, mProjection, ALL, NO_ORDER);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException("can't query rows", e);
		}
		return new CursorIterator<Row>()
		{
			@Override
			public boolean hasNext()
			{
				// The cursor starts before the first row, at position -1. With 3 rows this is true
				// at positions -1, 0 and 1 and false at 2. Once false, the cursor is closed, and
				// the isClosed check keeps later calls off it.
				if (!cursor.isClosed() && cursor.getPosition() + 1 < cursor.getCount())
				{
					return true;
				}
				cursor.close();
				return false;
			}


			@Override
			public Row next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException("no further rows");
				}
				cursor.moveToNext();
				// Each value is read as a string while the cursor is on this row, so the returned
				// Row still works after the cursor moves on or is closed.
				final Map<String, String> values = new HashMap<String, String>();
				for (int i = 0, count = cursor.getColumnCount(); i < count; ++i)
				{
					values.put(cursor.getColumnName(i), cursor.getString(i));
				}
				return new Row()
				{
					@Override
					public Values values()
					{
						return new Values()
						{
							@Override
							public <V> NullableValue<V> data(String column, Function<String, V> function)
							{
								// A missing column and an SQL NULL both give a NullableValue of
								// null; the function only ever sees non-null text.
								String value = values.get(column);
								return new NullableValue<V>(value == null ? null : function.value(value));
							}
						};
					}
				};
			}


			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("remove is not supported by this iterator");
			}


			@Override
			public void close()
			{
				cursor.close();
			}
		};
	}


	@Override
	public Iterator<Row> iterator()
	{
		return open();
	}
}
