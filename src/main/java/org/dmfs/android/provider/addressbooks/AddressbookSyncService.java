/*
 * Keeps one AddressbookSyncAdapter per process: the first onCreate builds it under a lock, and
 * every service instance hands its binder to the sync framework.
 */
package org.dmfs.android.provider.addressbooks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AddressbookSyncService extends Service
{

	private final static Object lock = new Object();

	/**
	 * The sync adapter instance shared by all instances of this service.
	 */
	private static AddressbookSyncAdapter syncAdapter = null;


	public AddressbookSyncService()
	{
		super();
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// Android calls onCreate before onBind, so the shared adapter is already set here.
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new AddressbookSyncAdapter(getApplicationContext(), true);
			}
		}
	}

}
