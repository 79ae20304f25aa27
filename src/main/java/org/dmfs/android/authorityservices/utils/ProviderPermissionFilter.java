package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.content.pm.ProviderInfo;

import org.dmfs.iterators.Filtering.Filter;


/**
 * Accepts the permissions the content provider of an authority requires for reading or writing.
 */
public final class ProviderPermissionFilter implements Filter<String>
{
	private final ProviderInfo mProviderInfo;


	public ProviderPermissionFilter(Context context, String authority)
	{
		mProviderInfo = context.getPackageManager().resolveContentProvider(authority, 0);
	}


	@Override
	public boolean accept(String permission)
	{
		return mProviderInfo != null && (permission.equals(mProviderInfo.readPermission) || permission.equals(mProviderInfo.writePermission));
	}
}
