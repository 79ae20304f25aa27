/*
 * Binder that bound clients cast to reach the service's ServiceLookup.
 */
package org.dmfs.android.discovery;

import android.os.Binder;

public abstract class DiscoveryBinder extends Binder
{
    public abstract ServiceLookup getService();
}
