/*
 * Warns the user with a notification when the app is installed on external storage, and offers a
 * screen where the warning can be silenced. showWarningIfOnSd checks the install location only
 * once a timestamp stored in the app's private preferences is far enough in the past. If the app
 * is on external storage, postNotification inflates the notification from an XML resource and
 * posts it. The activity shows the warning text, and ok() stores the current time under the same
 * key only when the "don't show again" box is ticked.
 */
package org.dmfs.appOnSdWarning;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;

import org.dmfs.android.notifications.NotificationInflater;
import org.dmfs.android.notifications.context.NotificationContext;
import org.dmfs.carddav.lib.R;
import org.dmfs.parsing.exceptions.ParsingException;
import org.xmlpull.v1.XmlPullParserException;

public class AppOnSdWarning extends Activity
{
	private CheckBox mDontShowAgainBox;
	private TextView mMessageView;


	/**
	 * Show a notification warning if the app is installed on external storage.
	 */
	public static void showWarningIfOnSd(Context context)
	{
		// The package name picks the preferences file, so this method and ok() must build the same
		// name to share the timestamp.
		String appPack = context.getApplicationContext().getPackageName();

		SharedPreferences prefs = context.getSharedPreferences(appPack + "_preferences", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing was stored, so the sum below stays under any current clock
		// reading and the check goes ahead. Once ok() stores a time, warnings stop until the fixed
		// interval added below has passed.
		long lastWarning = prefs.getLong("last_app_on_sd_warningx", 0);

		// only warn if the last dismissed warning is old enough
		if (lastWarning + 2109194240L < System.currentTimeMillis())
		{
			// API levels above 7 read the external-storage flag from the package info; older
			// levels fall back to guessing from where the files directory lives.
			if (Build.VERSION.SDK_INT > 7)
			{
				final PackageManager pm = context.getPackageManager();
				try
				{
					// check if this app is installed on the external sd card
					if ((pm.getPackageInfo(appPack, 0).applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
					{
						postNotification(context);
					}

				}
				catch (NameNotFoundException e1)
				{
					// ignore
				}
			}
			else
			{
				try
				{
					// check if the app is stored on external storage based on the files dir happens to be on the sd
					// card
					String applicationPackageDirectory = context.getFilesDir().getAbsolutePath();
					// A files directory under /mnt/ or under the external storage root is taken as
					// an install on the card; any failure in this check just skips the warning.
					if (applicationPackageDirectory.startsWith("/mnt/")
						|| applicationPackageDirectory.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
					{
						postNotification(context);
					}
				}
				catch (Throwable t1)
				{
					// ignore exceptions
				}
			}

		}
	}


	@SuppressWarnings("deprecation")
	private static void postNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			// Posting again with the same fixed id replaces an earlier warning instead of adding a
			// second one. An inflation failure is only printed, so no notification appears.
			notificationManager.notify(
				8912792,
				NotificationInflater.inflate(context, R.xml.app_on_sd_notification, new NotificationContext(context)));
		}
		catch (IOException | XmlPullParserException | ParsingException e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_on_sd_warning);
		PackageManager pm = getPackageManager();
		String appLabel = getApplicationInfo().loadLabel(pm).toString();
		setTitle(appLabel);

		mMessageView = (TextView) findViewById(R.id.tv_message);
		mDontShowAgainBox = (CheckBox) findViewById(R.id.cb_dont_show_again);

		mMessageView.setMovementMethod(LinkMovementMethod.getInstance());

		// The label is passed into the format string, and the HTML result keeps links that the
		// movement method set above makes clickable.
		mMessageView.setText(Html.fromHtml(getString(R.string.app_on_sd_warning_message, appLabel)));
	}


	public void ok(View v)
	{
		// Without the box ticked nothing is stored, so the next showWarningIfOnSd call can warn
		// again right away.
		if (mDontShowAgainBox.isChecked())
		{
			String appPack = getApplicationContext().getPackageName();
			SharedPreferences.Editor prefeditor = getSharedPreferences(appPack + "_preferences", Context.MODE_PRIVATE).edit();
			prefeditor.putLong("last_app_on_sd_warningx", System.currentTimeMillis());
			// commit() writes synchronously, so the timestamp is stored before the activity
			// finishes.
			prefeditor.commit();

		}
		finish();
	}
}
