package com.taltevel.smoothsetup.wizard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.microfragments.ErrorRetryMicroFragment;
import com.taltevel.smoothsetup.utils.AsyncTaskResult;
import com.taltevel.smoothsetup.utils.ThrowingAsyncTask;


/**
 * A step that shows progress while it works in the background, then moves on with the result, or to an {@link ErrorRetryMicroFragment} if the
 * work failed.
 *
 * @param <D>
 *            The type of the data of the step.
 * @param <T>
 *            The type of the result handed to the next step.
 */
public abstract class LoadingStepFragment<D, T> extends StepFragment<D> implements ThrowingAsyncTask.OnResultCallback<T>
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.smoothsetup_microfragment_loading, container, false);
		view.findViewById(android.R.id.message).setAlpha(1);
		return view;
	}


	@Override
	public void onResume()
	{
		super.onResume();
		final Context context = getContext();
		final D data = step().data();
		new ThrowingAsyncTask<Void, Void, T>(this)
		{
			@Override
			protected T runInBackground(Void[] params) throws Exception
			{
				return load(context, data);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public void onAuthResult(AsyncTaskResult<T> result)
	{
		if (!isResumed())
		{
			return;
		}
		try
		{
			forward(step().next(getActivity(), result.value()));
		}
		catch (Exception e)
		{
			forward(new ErrorRetryMicroFragment(getString(R.string.smoothsetup_error_network)));
		}
	}


	/**
	 * Does the work of this step in the background.
	 */
	protected abstract T load(Context context, D data) throws Exception;
}
