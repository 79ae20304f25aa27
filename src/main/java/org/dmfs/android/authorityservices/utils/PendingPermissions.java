/*
 * Narrows a list of permissions to those this app has not been granted, checking afresh on every
 * iteration so grants made since the last pass are reflected.
 */
package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


/**
 * The permissions of the given ones that the app has not been granted yet.
 */
public final class PendingPermissions implements Iterable<String>
{
	private final Context mContext;
	private final Iterable<String> mPermissions;


	public PendingPermissions(Context context, Iterable<String> permissions)
	{
		mContext = context;
		mPermissions = permissions;
	}


	@Override
	public Iterator<String> iterator()
	{
		List<String> result = new ArrayList<String>();
		for (String permission : mPermissions)
		{
			// Any state other than PERMISSION_GRANTED counts as pending; duplicates in the input
			// stay duplicated.
			if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
			{
				result.add(permission);
			}
		}
		return result.iterator();
	}
}
