/*
 * Callback that receives a DiscoveryFuture when discovery is requested.
 */
package org.dmfs.android.discovery;

public interface DiscoveryListener
{

    public void onDiscoveryRequested(DiscoveryFuture request);
}
