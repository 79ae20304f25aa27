/*
 * Handles each intent on the IntentService worker thread by creating a ContactsManager and opening
 * and then closing it. The intent's contents are never read.
 */
package org.dmfs.android.contactutils.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.dmfs.android.contactutils.data.ContactsManager;

/**
 * Background service that opens and closes the contact record store.
 */

public class PostCopyCleanupService extends IntentService
{

	private Context context;

	private ContactsManager recordStore;

	public PostCopyCleanupService()
	{
		super("PostCopyCleanupService");
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;

	}

	@Override
	public void onCreate()
	{
		// Set before any intent is handled, since onHandleIntent runs only after onCreate.
		context = getBaseContext();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		recordStore = new ContactsManager(context);
		recordStore.open();
		recordStore.close();
	}

}
