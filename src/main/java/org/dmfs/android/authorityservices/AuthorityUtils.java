package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities class for {@link AuthorityService}.
 */
public class AuthorityUtils
{
	/**
	 * Get the label for an authority. This can be used to display the label in multi-account synchronization settings.
	 * 
	 * @param context
	 *            The {@link Context} used to get the label.
	 * @param authority
	 *            The authority to get the label for. e.g.: com.android.calendar.
	 * 
	 * @return The authority label.
	 */
	public static String getAuthorityLabel(Context context, String authority)
	{
		PackageManager packageManager = context.getPackageManager();
		ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0 /* basic info */);
		CharSequence label = providerInfo.loadLabel(packageManager);
		if (label == null || label.length() == 0)
		{
			return null;
		}
		return label.toString();
	}

	/**
	 * Get the list of syncable authorities for the given account.
	 * 
	 * @param account
	 *            The {@link Account} to get the authorities for.
	 * @param ignoreUnselectable
	 *            whether to ignore authorities that have synchronization disabled.
	 * @param ignoreDisabled
	 *            whether to ignore authorities that are not visible for the user.
	 * 
	 * @return The list of authorities.
	 */
	public static List<String> getSyncableAuthorities(Account account, boolean ignoreUnselectable, boolean ignoreDisabled)
	{
		List<String> authorities = new ArrayList<String>();
		for (SyncAdapterType adapter : ContentResolver.getSyncAdapterTypes())
		{
			String authority = adapter.authority;

			// correct account type, syncable, not already present and synchronized automatically if requested
			if (account.type.equals(adapter.accountType) && (!ignoreDisabled || adapter.isUserVisible())
				&& ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority)
				&& (!ignoreUnselectable || ContentResolver.getSyncAutomatically(account, authority)))
			{
				authorities.add(authority);
			}
		}
		return authorities;
	}
}
