/*
 * Gives AuthorityService.onBind its calendar binders: a CalendarAuthorityManager that ignores the
 * authority, and a CalendarCursorBinder for the data Uri.
 */
package org.dmfs.android.authorityservices;

import android.net.Uri;

public class CalendarAuthorityService extends AuthorityService
{
	@Override
	protected AuthorityManager createAuthorityManager(String authority)
	{
		return new CalendarAuthorityManager(this);
	}

	@Override
	protected SyncServiceBinder createSettingsBinder(Uri dataUri)
	{
		return new CalendarCursorBinder(this, dataUri);
	}
}
