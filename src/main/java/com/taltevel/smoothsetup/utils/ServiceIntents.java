/*
 * Lists the services that match an intent as copies of that intent, each one pinned to a single
 * service component.
 */
package com.taltevel.smoothsetup.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


/**
 * The services that answer an {@link Intent}, each as an {@link Intent} naming its component.
 */
public final class ServiceIntents implements Iterable<Intent>
{
	private final Context mContext;
	private final Intent mIntent;


	public ServiceIntents(Context context, Intent intent)
	{
		mContext = context;
		mIntent = intent;
	}


	@Override
	public Iterator<Intent> iterator()
	{
		// The package manager is queried on each call to iterator, so the result follows what is
		// installed at that time; no match gives an empty iterator.
		List<Intent> result = new ArrayList<Intent>();
		for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(mIntent, 0))
		{
			// Copies the original intent, including its action and extras, and adds the matched
			// package and class name.
			result.add(new Intent(mIntent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
		}
		return result.iterator();
	}
}
