package org.dmfs.dav.resources;

/**
 * Decorator to return a fallback value in case the decorated value fails.
 */
public final class FallbackValue<T> implements org.dmfs.common.single.Single<T>
{

	private final org.dmfs.functional.providers.Provider<T> mValue;
	private final org.dmfs.common.single.Single<T> mFallback;


	public FallbackValue(org.dmfs.functional.providers.Provider<T> value, T fallback)
	{
		// The fallback value is captured once and returned on every failure.
		this(value, () -> fallback);
	}


	public FallbackValue(org.dmfs.functional.providers.Provider<T> value, org.dmfs.common.single.Single<T> fallback)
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
