package org.dmfs.android.contactutils.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the progress of a contact copy as local broadcasts to the registered progress views.
 */
public class ProgressBroadcaster
{
	private final LocalBroadcastManager mBroadcastManager;


	public ProgressBroadcaster(Context context)
	{
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
	}


	/**
	 * Sends the number of contacts to copy and the number copied so far.
	 */
	public void sendProgress(int total, int copied)
	{
		Intent intent = new Intent("contact_copy_progress_broadcast");
		intent.putExtra("pending_contacts", total);
		intent.putExtra("copied_contacts", copied);
		mBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Tells that the copy waits (for a sync of the destination account).
	 */
	public void sendWaiting()
	{
		mBroadcastManager.sendBroadcast(new Intent("contact_copy_waiting_broadcast"));
	}


	/**
	 * Tells that the copy is complete.
	 */
	public void sendComplete()
	{
		mBroadcastManager.sendBroadcast(new Intent("contact_copy_complete"));
	}
}
