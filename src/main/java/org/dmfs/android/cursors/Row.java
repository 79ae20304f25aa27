package org.dmfs.android.cursors;

import org.dmfs.common.function.Function;
import org.dmfs.nullable.NullableValue;


/**
 * A row of a cursor.
 */
public interface Row
{
	/**
	 * The values of a {@link Row}.
	 */
	interface Values
	{
		/**
		 * Returns the value of the given column converted by the given {@link Function}, absent if the column is <code>null</code>.
		 */
		<V> NullableValue<V> data(String column, Function<String, V> function);
	}


	/**
	 * Returns the values of this row.
	 */
	Values values();
}
