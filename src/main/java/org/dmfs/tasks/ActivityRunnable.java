package org.dmfs.tasks;

/**
 * Runnable that hands the activity to a {@link TaskViewer}.
 * 
 */
class ActivityRunnable implements Runnable
{

	final ViewTaskActivity activity;
	final TaskViewer handler;


	ActivityRunnable(ViewTaskActivity pActivity, TaskViewer pTaskViewer)
	{
		activity = pActivity;
		handler = pTaskViewer;
	}


	@Override
	public void run()
	{
		// Forwards the stored activity to the viewer and does nothing else.
		handler.handle(activity);
	}

}
