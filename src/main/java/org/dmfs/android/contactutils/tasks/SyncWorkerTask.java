package org.dmfs.android.contactutils.tasks;

import org.dmfs.android.contactutils.service.ContactCopyExecutor;

public class SyncWorkerTask extends CancellableTask
{
	private ContactCopyExecutor worker;


	public SyncWorkerTask(ContactCopyExecutor worker)
	{
		this.worker = worker;
	}


	private void releaseWorker()
	{
		if (worker != null)
		{
			worker.release();
		}
	}


	@Override
	public void cancel()
	{
		worker.cancel();
		super.cancel();
	}


	@Override
	public void run()
	{
		// Releasing the worker copies the ready records on this thread, then the listener is notified.
		releaseWorker();
		super.run();
	}
}
