package org.dmfs.caldav.lib;

import android.net.Uri;

import org.dmfs.android.authorityservices.AuthorityManager;
import org.dmfs.android.authorityservices.AuthorityService;
import org.dmfs.android.authorityservices.SyncServiceBinder;

/**
 * A simple sync service to inject the {@link CalDavAuthority} to a sync framework.
 * 
 */
public class CalendarAuthorityService extends AuthorityService
{
	/**
	 * The name is ignored; each call returns a new CalendarSyncBinder.
	 */
	@Override
	protected AuthorityManager createAuthorityManager(String pName)
	{
		return new CalendarSyncBinder();
	}


	/**
	 * Each settings request gets a CalDavAuthority bound to the given URI.
	 */
	@Override
	protected SyncServiceBinder createSettingsBinder(Uri pUri)
	{
		return new CalDavAuthority(this, pUri);
	}

}
