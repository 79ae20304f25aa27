/*
 * Checks the SD-card warning from start to finish. With the external-storage flag set on this
 * app's package info, showWarningIfOnSd posts a notification whose content intent opens the
 * AppOnSdWarning activity. Ticking "don't show again" and confirming finishes the activity, and a
 * later check posts nothing.
 */
package org.dmfs.appOnSdWarning;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * An app on the SD card gets a warning notification that opens the explanation; "don't show again" suppresses the next warning.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOnSdWarningTest
{
	@Test
	public void testWarnsUntilSuppressed()
	{
		Application context = RuntimeEnvironment.getApplication();
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// Sets FLAG_EXTERNAL_STORAGE on the package info Robolectric holds for this app, so the
		// check sees the app as installed on external storage.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;

		AppOnSdWarning.showWarningIfOnSd(context);
		Notification notification = shadowOf(notificationManager).getNotification(8912792);

		// The activity is built from the notification's content intent, the same intent a tap on
		// the notification would open.
		AppOnSdWarning activity = Robolectric.buildActivity(AppOnSdWarning.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		assertTrue(((TextView) activity.findViewById(R.id.tv_message)).getText().toString().startsWith("DAV Sync is installed on the SD card."));
		((CheckBox) activity.findViewById(R.id.cb_dont_show_again)).setChecked(true);
		// ok is called the way a click handler is, with no view. With the box ticked it must store
		// the suppression before the activity finishes.
		activity.ok(null);
		assertTrue(activity.isFinishing());

		// Clearing all notifications first means the null result below proves no new warning was
		// posted, rather than finding the old one still there.
		notificationManager.cancelAll();
		AppOnSdWarning.showWarningIfOnSd(context);
		assertNull(shadowOf(notificationManager).getNotification(8912792));
	}
}
