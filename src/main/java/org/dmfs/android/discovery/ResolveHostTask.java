/*
 * Looks up a host name off the main thread and reports the host name and address, or a null
 * address, to a listener in onPostExecute. The listener is held weakly, so a pending lookup does
 * not keep a detached fragment alive.
 */
package org.dmfs.android.discovery;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An AsyncTask that resolves a hostname into its primary IP address.
 * 
 * 
 */
public class ResolveHostTask extends AsyncTask<String, Void, ResolveHostTask.HostResult>
{
    public interface HostResolvedListener
    {
        public void onHostResolved(String hostName, InetAddress address);
    }

    class HostResult
    {
        public final String hostName;
        public final InetAddress address;

        public HostResult(String hostName, InetAddress address)
        {
            this.hostName = hostName;
            this.address = address;
        }
    }

    /**
     * If the listener has been garbage-collected by the time the lookup ends, the result is
     * dropped.
     */
    private final WeakReference<HostResolvedListener> listenerRef;


    public ResolveHostTask(HostResolvedListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }


    @Override
    protected HostResult doInBackground(String... args)
    {
        // Only the first argument is resolved; extra arguments are ignored.
        String hostName = args[0];
        try
        {
            return new HostResult(hostName, InetAddress.getByName(hostName));
        }
        catch (UnknownHostException e)
        {
            // An unknown host still produces a result, with a null address, so the listener can
            // reset its UI.
            return new HostResult(hostName, null);
        }
    }


    @Override
    protected void onPostExecute(HostResult result)
    {
        // Runs on the main thread, so the listener can touch views directly.
        HostResolvedListener listener = listenerRef.get();
        if (listener != null)
            listener.onHostResolved(result.hostName, result.address);
    }
}
