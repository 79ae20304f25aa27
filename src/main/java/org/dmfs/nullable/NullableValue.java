package org.dmfs.nullable;

import java.util.NoSuchElementException;

import org.dmfs.values.OptionalValue;


/**
 * An {@link OptionalValue} that is absent if it is <code>null</code>.
 * 
 * @param <T>
 *            The type of the value.
 */
public final class NullableValue<T> implements OptionalValue<T>
{
	private final T mValue;


	public NullableValue(T value)
	{
		mValue = value;
	}


	@Override
	public T value(T defaultValue)
	{
		return mValue == null ? defaultValue : mValue;
	}


	/**
	 * Returns the value.
	 * 
	 * @throws NoSuchElementException
	 *             if the value is absent.
	 */
	public T value()
	{
		if (mValue == null)
		{
			throw new NoSuchElementException("no value present");
		}
		return mValue;
	}
}
