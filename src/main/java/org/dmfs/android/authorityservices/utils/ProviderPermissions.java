/*
 * Lists the permissions this package requests in its manifest that the filter accepts and that are
 * not granted, asking the package manager again for each new iterator.
 */
package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.iterators.Filtering.Filter;


/**
 * The permissions this app requests but has not been granted, limited to those the given filter accepts.
 */
public final class ProviderPermissions implements Iterable<String>
{
	private final Context mContext;
	private final Filter<String> mFilter;


	public ProviderPermissions(Context context, Filter<String> filter)
	{
		mContext = context;
		mFilter = filter;
	}


	@Override
	public Iterator<String> iterator()
	{
		List<String> missing = new ArrayList<String>();
		try
		{
			String[] requested = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			// The array is null when the package requests no permissions, which gives an empty
			// iterator.
			if (requested != null)
			{
				for (String permission : requested)
				{
					// The filter runs first, so only accepted permissions are checked; during IPC
					// the check passes if either the caller or this process holds the permission.
					if (mFilter.accept(permission) && mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					{
						missing.add(permission);
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// can't happen, this package is installed
		}
		return missing.iterator();
	}
}
