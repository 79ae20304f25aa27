package org.dmfs.android.contactutils.batch;

/**
 * A job that works through the batches of a {@link RecordSource} one after another.
 */
public abstract class BatchJob
{
	private final RecordSource mSource;

	private volatile boolean mCancelled;


	public BatchJob(RecordSource source)
	{
		mSource = source;
	}


	/**
	 * Processes the batches of the source until it has no more or the job is cancelled, then calls {@link #onFinished()}. A cancel ends
	 * this run only, the next run starts anew.
	 */
	public void execute()
	{
		while (!mCancelled && mSource.hasNext())
		{
			if (processBatch((Record[]) mSource.next()))
			{
				break;
			}
		}
		mCancelled = false;
		onFinished();
	}


	/**
	 * Processes one batch.
	 * 
	 * @return <code>true</code> to stop the job after this batch, <code>false</code> to go on.
	 */
	protected abstract boolean processBatch(Record[] batch);


	/**
	 * Called when a run has finished.
	 */
	protected void onFinished()
	{
	}


	/**
	 * Releases the job to work through the records its source holds now. Runs on the calling thread.
	 */
	public void release()
	{
		execute();
	}


	/**
	 * Stops the current run (or the next one if none runs) after the batch in progress.
	 */
	public void cancel()
	{
		mCancelled = true;
	}
}
