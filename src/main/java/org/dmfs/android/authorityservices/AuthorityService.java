package org.dmfs.android.authorityservices;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.List;

/**
 * <p>
 * A common {@code Service} to use as entry point for authority services like task providers, calendar providers or address book providers.
 * </p>
 *
 * <p>
 * All these Servies implement some standard intents. Typically this is an editor for an entity (e.g. a calendar), a creator for such entity and a service to grab entities from an authority.
 * </p>
 */
public abstract class AuthorityService extends Service
{
	/**
	 * Find an {@link AuthorityService} that handles the given uri and action.
	 * 
	 * @param context
	 *            The {@link Context} to use for the operation.
	 * @param action
	 *            The action to find e.g. {@code android.intent.action.EDIT}.
	 * @param uri
	 *            The {@link Uri} the intent has to handle.
	 * 
	 * @return An {@link Intent} to start the service or <code>null</code> if no service is found.
	 */
	public static Intent findServiceIntent(Context context, String action, Uri uri)
	{
		Intent serviceIntent = new Intent();
		serviceIntent.setAction(action);
		if (TextUtils.isEmpty(uri.getPath()))
		{
			serviceIntent.setDataAndType(uri, "vnd.android.cursor.dir/vnd.org.dmfs.authority.mimetype"); //$NON-NLS-1$
		}
		else
		{
			// Calendar entity uris get an explicit item type so that service filters on that type
			// match; other uris are matched by data only.
			if (CalendarContract.AUTHORITY.equals(uri.getAuthority()))
			{
				serviceIntent.setDataAndType(uri, "vnd.android.cursor.item/vnd.org.dmfs.calendar"); //$NON-NLS-1$
			}
			else
			{
				serviceIntent.setData(uri);
			}
		}

		// the service have to be provided by the same package
		serviceIntent.setPackage(context.getPackageName());

		// find the service to start
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		// More than one match is treated as a manifest error instead of picking one; no match
		// returns null.
		if (services.size() > 1)
		{
			throw new SecurityException("Found more than one service to handle edition, check you manifest.");
		}
		if (services.size() == 0)
		{
			return null;
		}

		ServiceInfo serviceInfo = services.get(0).serviceInfo;

		// Setting the component makes the intent explicit, so binding reaches exactly the resolved
		// service.
		serviceIntent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
		return serviceIntent;
	}

	/**
	 * Builds an {@link AuthorityManager} to list all entities present in a synchronization authority.
	 *
	 * @param authority
	 *            The target authority.
	 *
	 * @return A new {@link AuthorityManager} instance.
	 */
	protected abstract AuthorityManager createAuthorityManager(String authority);

	/**
	 * Creates a {@link SyncServiceBinder} for the given {@link Uri}.
	 *
	 * @param dataUri
	 *            The {@link Uri} to build a {@link SyncServiceBinder} for.
	 *
	 * @return A new {@link SyncServiceBinder} instance capable of handling the provided {@link Uri}.
	 */
	protected abstract SyncServiceBinder createSettingsBinder(Uri dataUri);

	/**
	 * Final, so subclasses plug in only through the two factory methods. The intent must carry an
	 * action, since switching on a null string throws NullPointerException. Unknown actions return
	 * no binder.
	 */
	@Override
	public final IBinder onBind(final Intent intent)
	{
		switch (intent.getAction())
		{
		case "org.dmfs.action.AUTHORITY_MANAGER":
			// The authority of the intent data selects the manager.
			return createAuthorityManager(intent.getData().getAuthority());

		case "org.dmfs.action.SETTINGS_MANAGER":
			return createSettingsBinder(intent.getData());

		default:
			return null;
		}
	}
}
