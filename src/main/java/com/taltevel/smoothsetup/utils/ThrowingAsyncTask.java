package com.taltevel.smoothsetup.utils;

import android.os.AsyncTask;


/**
 * An {@link AsyncTask} whose background work may throw. The result or the exception is handed to a callback on the main thread.
 *
 * @param <P>
 *            The type of the parameters.
 * @param <G>
 *            The type of the progress.
 * @param <R>
 *            The type of the result.
 */
public abstract class ThrowingAsyncTask<P, G, R> extends AsyncTask<P, G, AsyncTaskResult<R>>
{
	/**
	 * Takes the outcome of a {@link ThrowingAsyncTask}.
	 */
	public interface OnResultCallback<R>
	{
		public void onAuthResult(AsyncTaskResult<R> result);
	}


	private final OnResultCallback<R> mCallback;


	public ThrowingAsyncTask(OnResultCallback<R> callback)
	{
		mCallback = callback;
	}


	@SafeVarargs
	@Override
	protected final AsyncTaskResult<R> doInBackground(P... params)
	{
		try
		{
			final R result = runInBackground(params);
			return () -> result;
		}
		catch (final Exception e)
		{
			return () -> {
				throw e;
			};
		}
	}


	@Override
	protected final void onPostExecute(AsyncTaskResult<R> result)
	{
		mCallback.onAuthResult(result);
	}


	/**
	 * Does the work in the background.
	 */
	protected abstract R runInBackground(P[] params) throws Exception;
}
