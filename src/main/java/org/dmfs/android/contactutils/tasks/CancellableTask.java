package org.dmfs.android.contactutils.tasks;

/**
 * A runnable that can be cancelled.
 * 
 */
public class CancellableTask implements Runnable
{

	/**
	 * A callback interface to notify the finish.
	 */
	public interface TaskListener
	{
		public void onTaskFinished(CancellableTask task);
	}

	protected boolean cancelled;
	protected TaskListener listener;


	/**
	 * Cancel this task.
	 */
	public void cancel()
	{
		cancelled = true;
	}


	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}


	@Override
	public void run()
	{
		// Subclasses call this after their work, so the listener hears once the work is done.
		if (listener != null)
		{
			listener.onTaskFinished(this);
		}
	}
}
