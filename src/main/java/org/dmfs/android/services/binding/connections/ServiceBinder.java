/*
 * Binds an Android service on first use and hands out its interface, blocking the caller until the
 * connection callback arrives or the timeout runs out. The connection callbacks, service() and
 * disconnect() all synchronize on this instance. The callback stores the binder and calls
 * notifyAll, which wakes a caller parked in wait inside service(). Because wait releases the
 * monitor, the callback can get in while service() is waiting. disconnect() unbinds and clears
 * both flags, so the next service() binds again.
 */
package org.dmfs.android.services.binding.connections;

import java.util.concurrent.TimeoutException;

import org.dmfs.android.services.binding.BinderAdapter;
import org.dmfs.android.services.binding.BoundService;
import org.dmfs.android.services.binding.exceptions.ServiceException;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;


/**
 * A {@link BoundService} bound through {@link Context#bindService(Intent, ServiceConnection, int)}.
 * 
 * @param <T>
 *            The interface of the service.
 */
public final class ServiceBinder<T> implements BoundService<T>
{
	private final Context mContext;
	private final Intent mIntent;
	private final BinderAdapter<T> mAdapter;
	private boolean mBound;
	private IBinder mBinder;

	/**
	 * Runs on the main thread, so a service() call blocking on that thread would never see this
	 * callback.
	 */
	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			synchronized (ServiceBinder.this)
			{
				mBinder = service;
				ServiceBinder.this.notifyAll();
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (ServiceBinder.this)
			{
				// mBound stays true here, so a later service() waits for the system to reconnect
				// rather than binding a second time.
				mBinder = null;
			}
		}
	};


	/**
	 * A {@link ServiceBinder} of a service in this process whose {@link IBinder} implements its interface.
	 */
	@SuppressWarnings("unchecked")
	public ServiceBinder(Context context, Intent intent)
	{
		// The cast is unchecked, so a binder that does not implement T only fails where the
		// returned value is used as T.
		this(context, intent, binder -> (T) binder);
	}


	public ServiceBinder(Context context, Intent intent, BinderAdapter<T> adapter)
	{
		// The application context is kept so the binding does not hold on to a short-lived context
		// such as an activity.
		mContext = context.getApplicationContext();
		mIntent = intent;
		mAdapter = adapter;
	}


	@Override
	public synchronized T service(long timeout) throws InterruptedException, TimeoutException, ServiceException
	{
		if (!mBound)
		{
			// If binding fails, mBound stays false and the next call tries to bind again.
			if (!mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE))
			{
				throw new ServiceException("can't bind service " + mIntent);
			}
			mBound = true;
		}
		// The deadline is fixed once, so each wake-up waits only for what is left: with timeout
		// 5000, a wake-up after 2000 with no binder waits 3000 more.
		long end = SystemClock.elapsedRealtime() + timeout;
		while (mBinder == null)
		{
			long left = end - SystemClock.elapsedRealtime();
			// A timeout of zero or less throws at once unless the binder is already there, though
			// the bind request stays in place.
			if (left <= 0)
			{
				throw new TimeoutException("service " + mIntent + " not connected within " + timeout + " ms");
			}
			wait(left);
		}
		return mAdapter.asInterface(mBinder);
	}


	@Override
	public synchronized void disconnect()
	{
		if (mBound)
		{
			mContext.unbindService(mConnection);
			mBound = false;
			// Clearing the binder keeps a stale one from being returned after a later rebind.
			mBinder = null;
		}
	}
}
