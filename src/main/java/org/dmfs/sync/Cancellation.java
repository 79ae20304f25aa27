/*
 * Holds a flag that, once set by cancel, stays set, since nothing clears it.
 */
package org.dmfs.sync;

public class Cancellation
{
	private boolean mCancelled = false;


	public void cancel()
	{
		mCancelled = true;
	}


	public boolean isCancelled()
	{
		return mCancelled;
	}
}
