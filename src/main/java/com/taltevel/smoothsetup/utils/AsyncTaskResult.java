package com.taltevel.smoothsetup.utils;

/**
 * The outcome of a {@link ThrowingAsyncTask}: its result or the exception it threw.
 *
 * @param <T>
 *            The type of the result.
 */
public interface AsyncTaskResult<T>
{
	/**
	 * Returns the result or throws the exception the task threw.
	 */
	public T value() throws Exception;
}
