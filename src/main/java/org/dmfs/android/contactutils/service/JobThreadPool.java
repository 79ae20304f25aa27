/*
 * Runs CancellableTask jobs on a ThreadPoolExecutor and keeps its own list of submitted jobs so
 * they can be cancelled together. submitJob records a job, then executes it. removeJob drops it
 * from the list, and cancelAll calls cancel on every non-null job still listed.
 */
package org.dmfs.android.contactutils.service;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.contactutils.tasks.CancellableTask;

/**
 * Thread pool for running jobs.
 * 
 *
 */
public class JobThreadPool extends ThreadPoolExecutor
{

	/**
	 * Package-private so code in this package can read how many jobs are still listed.
	 */
	ArrayList<CancellableTask> pendingJobs = new ArrayList<CancellableTask>(5);

	public JobThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.setRejectedExecutionHandler(new RejectedExecutionHandler()
		{
			@Override
			public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor)
			{
				// rejected jobs are dropped silently
			}
		});

	}

	public void cancelAll()
	{
		for (CancellableTask task : pendingJobs)
		{
			if (task != null)
			{
				task.cancel();
			}
		}
	}

	public void submitJob(CancellableTask job)
	{
		// The job is recorded before execution, so cancelAll reaches it even while it waits in the
		// queue.
		pendingJobs.add(job);
		super.execute(job);
	}

	public void removeJob(CancellableTask job)
	{
		if (job != null && pendingJobs.contains(job))
		{
			pendingJobs.remove(job);
		}
	}
}
