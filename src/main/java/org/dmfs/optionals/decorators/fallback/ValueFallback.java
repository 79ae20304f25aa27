package org.dmfs.optionals.decorators.fallback;

import org.dmfs.common.function.Function;
import org.dmfs.values.OptionalValue;


/**
 * The result of a {@link Function} of an {@link OptionalValue}, or a fallback if the value is absent.
 * 
 * @param <F>
 *            The type of the optional value.
 * @param <T>
 *            The type of the result.
 */
public final class ValueFallback<F, T>
{
	private final Function<F, T> mFunction;
	private final OptionalValue<F> mValue;


	public ValueFallback(Function<F, T> function, OptionalValue<F> value)
	{
		mFunction = function;
		mValue = value;
	}


	/**
	 * Returns the result of the function of the value, or <code>fallback</code> if the value is absent.
	 */
	public T value(T fallback)
	{
		F value = mValue.value(null);
		return value == null ? fallback : mFunction.value(value);
	}
}
