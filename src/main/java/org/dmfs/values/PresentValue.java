package org.dmfs.values;

/**
 * An {@link OptionalValue} that is present.
 * 
 * @param <T>
 *            The type of the value.
 */
public final class PresentValue<T> implements OptionalValue<T>
{
	private final T mValue;


	public PresentValue(T value)
	{
		mValue = value;
	}


	@Override
	public T value(T defaultValue)
	{
		return mValue;
	}
}
