package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


/**
 * The permissions that reading and writing the content provider of an authority take. Empty if no provider has the authority.
 */
public final class AuthorityPermissions implements Iterable<String>
{
	private final Context mContext;
	private final String mAuthority;


	public AuthorityPermissions(Context context, String authority)
	{
		mContext = context;
		mAuthority = authority;
	}


	@Override
	public Iterator<String> iterator()
	{
		List<String> result = new ArrayList<String>(2);
		ProviderInfo provider = mContext.getPackageManager().resolveContentProvider(mAuthority, 0);
		if (provider != null)
		{
			if (provider.readPermission != null)
			{
				result.add(provider.readPermission);
			}
			if (provider.writePermission != null && !provider.writePermission.equals(provider.readPermission))
			{
				result.add(provider.writePermission);
			}
		}
		return result.iterator();
	}
}
