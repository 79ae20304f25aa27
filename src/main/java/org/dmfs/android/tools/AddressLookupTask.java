/*
 * Resolves a host name on an AsyncTask background thread and passes the host and address to a
 * listener. doInBackground delegates to lookup and onPostExecute delegates to notifyResult, so
 * subclasses can override either step. An unknown host gives a null address rather than an error.
 */
package org.dmfs.android.tools;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressLookupTask extends AsyncTask<String, Integer, AddressLookupTask.LookupResult>
{
	/**
	 * Held weakly so the task does not keep the listener alive; if it has been collected,
	 * notifyResult drops the result.
	 */
	private final WeakReference<LookupListener> listenerRef;


	public AddressLookupTask(LookupListener listener)
	{
		this.listenerRef = new WeakReference<AddressLookupTask.LookupListener>(listener);
	}


	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected LookupResult doInBackground(String... params)
	{
		return lookup(params);
	}


	protected LookupResult lookup(String... params)
	{
		// Only the first parameter is resolved, and any further ones are ignored.
		String host = params[0];
		try
		{
			return new LookupResult(host, InetAddress.getByName(host));
		}
		catch (UnknownHostException e)
		{
			return new LookupResult(host, null);
		}
	}


	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(LookupResult lookupResult)
	{
		notifyResult(lookupResult);
	}


	protected void notifyResult(LookupResult lookupResult)
	{
		LookupListener listener = listenerRef.get();
		if (listener != null)
		{
			listener.onLookupFinished(lookupResult.host, lookupResult.address);
		}
	}

	class LookupResult
	{
		public final String host;
		public final InetAddress address;


		public LookupResult(String host, InetAddress address)
		{
			this.host = host;
			this.address = address;
		}
	}

	public interface LookupListener
	{
		public void onLookupFinished(String hostname, InetAddress address);
	}
}
