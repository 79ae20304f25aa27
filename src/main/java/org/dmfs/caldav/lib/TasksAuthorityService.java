package org.dmfs.caldav.lib;

import android.net.Uri;

import org.dmfs.android.authorityservices.AuthorityManager;
import org.dmfs.android.authorityservices.AuthorityService;
import org.dmfs.android.authorityservices.SyncServiceBinder;

/**
 * A simple sync service to inject the {@link OpenTasksAuthority} to a sync framework.
 * 
 */
public class TasksAuthorityService extends AuthorityService
{
	/**
	 * The authority name is passed on to the ProviderSyncBinder.
	 */
	@Override
	protected AuthorityManager createAuthorityManager(String pName)
	{
		return new ProviderSyncBinder(pName);
	}


	/**
	 * Each settings request gets an OpenTasksAuthority bound to the given URI.
	 */
	@Override
	protected SyncServiceBinder createSettingsBinder(Uri pUri)
	{
		return new OpenTasksAuthority(this, pUri);
	}

}
