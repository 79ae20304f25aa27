package org.dmfs.android.servicediscovery;

import android.os.Binder;

/**
 * A {@link Binder} that holds a {@link DiscoveryService}.
 */
public class DiscoveryBinder extends Binder
{

	/**
	 * The service this binder was created for, set once in the constructor.
	 */
	private final DiscoveryService mService;


	/**
	 * Create a new binder for a service.
	 * 
	 * @param service
	 *            The discovery service.
	 */
	public DiscoveryBinder(DiscoveryService service)
	{
		mService = service;
	}
}
