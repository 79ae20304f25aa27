package org.dmfs.android.authorityservices;

import org.dmfs.common.function.BiFunction;

/**
 * A {@link BiFunction} that appends char sequences to a {@link StringBuilder}.
 */
public final class CharSequenceAppender implements BiFunction
{
	/**
	 * A static instance so you don't need to create another one.
	 */
	public final static CharSequenceAppender INSTANCE = new CharSequenceAppender();


	/**
	 * Private, so INSTANCE is the only instance; the class holds no state.
	 */
	private CharSequenceAppender()
	{
	}


	@Override
	public final Object value(Object argument, Object value)
	{
		// Returns the same builder, so calls can be chained. Any other argument type throws
		// ClassCastException.
		return ((StringBuilder) argument).append((CharSequence) value);
	}

}
