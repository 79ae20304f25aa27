/*
 * Handles two broadcasts. After this app's package is replaced, it posts the
 * sync_disabled_notification if system-wide automatic sync is off. On the ENABLE_MASTER_SYNC
 * action, it turns automatic sync on and posts the sync_enabled_notification. If a notification
 * fails to inflate, nothing is shown.
 */
package org.dmfs.android.syncutils;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import java.io.IOException;

import org.dmfs.android.notifications.NotificationInflater;
import org.dmfs.android.notifications.context.NotificationContext;
import org.dmfs.carddav.lib.R;
import org.dmfs.parsing.exceptions.ParsingException;
import org.xmlpull.v1.XmlPullParserException;

public class AppUpdatedBroadcastReceiver extends BroadcastReceiver
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other action falls through the switch and does nothing.
		switch (intent.getAction())
		{
			case Intent.ACTION_MY_PACKAGE_REPLACED:
				if (!ContentResolver.getMasterSyncAutomatically())
				{
					try
					{
						Notification notification = NotificationInflater.inflate(context, R.xml.sync_disabled_notification, new NotificationContext(context));
						// The same notification id is used at both posts, so enabling sync
						// replaces the earlier sync-disabled notice.
						NotificationManagerCompat.from(context).notify(989072349, notification);
					}
					catch (IOException | XmlPullParserException | ParsingException e)
					{
						// the notification could not be created, nothing is shown
					}
				}
				break;
			case "org.dmfs.android.ENABLE_MASTER_SYNC":
				// Sync is enabled before the notification is built, so an inflation failure still
				// leaves sync turned on.
				ContentResolver.setMasterSyncAutomatically(true);
				try
				{
					Notification notification = NotificationInflater.inflate(context, R.xml.sync_enabled_notification, new NotificationContext(context));
					NotificationManagerCompat.from(context).notify(989072349, notification);
				}
				catch (IOException | XmlPullParserException | ParsingException e)
				{
					// the notification could not be created, nothing is shown
				}
				break;

		}
	}
}
