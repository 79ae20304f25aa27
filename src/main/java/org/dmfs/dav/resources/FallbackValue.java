package org.dmfs.dav.resources;

/**
 * Decorator to return a fallback value in case the decorated value fails.
 */
public final class FallbackValue<T> implements org.dmfs.k.j.a_2<T>
{

	private final org.dmfs.k.b.a_2<T, ?> mValue;
	private final org.dmfs.k.j.a_2<T> mFallback;


	public FallbackValue(org.dmfs.k.b.a_2<T, ?> value, T fallback)
	{
		// The fallback value is captured once and returned on every failure.
		this(value, () -> fallback);
	}


	public FallbackValue(org.dmfs.k.b.a_2<T, ?> value, org.dmfs.k.j.a_2<T> fallback)
	{
		mValue = value;
		mFallback = fallback;
	}


	/**
	 * Returns the value of {@code value.value()} or {@code fallback.value()} if {@code value} fails.
	 */
	@Override
	public T value()
	{
		try
		{
			return mValue.value();
		}
		catch (Throwable e)
		{
			return mFallback.value();
		}
	}
}
