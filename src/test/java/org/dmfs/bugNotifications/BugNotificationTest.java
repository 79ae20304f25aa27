/*
 * Checks both ways a BugNotification is shown. As a screen, it must show its title and the
 * exception text, build a plain-text mail to the configured recipient with that text, and, with
 * "don't show again" ticked, silence the same report even when forced. As a notification under a
 * given id, its content intent must open the BugNotification activity, with the message in an
 * extra.
 */
package org.dmfs.bugNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * A bug report opens as a screen with its message, sends it by e-mail, and a report the user silenced stays silent; as a notification it opens
 * the same screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BugNotificationTest
{
	private final Application mContext = RuntimeEnvironment.getApplication();


	@Test
	public void testReportIsShownSentAndSilenced()
	{
		IllegalStateException problem = new IllegalStateException("broken");
		// showNotification(false) shows the report as an activity instead of a notification, so it
		// is started from the application context and read back below; true means it was shown.
		assertTrue(new BugNotification.Builder(mContext, problem).setTitle("Sync failed").showNotification(false));

		BugNotification activity = Robolectric.buildActivity(BugNotification.class, shadowOf(mContext).getNextStartedActivity()).setup().get();
		TextView message = (TextView) activity.findViewById(R.id.tv_message);
		assertEquals("Sync failed", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// The message begins with the exception's toString line, followed by a newline.
		assertTrue(message.getText().toString().startsWith("java.lang.IllegalStateException: broken\n"));

		((CheckBox) activity.findViewById(R.id.cb_dont_show_again)).setChecked(true);
		// Ticking the box before sending means the silencing has to be stored by the send path.
		activity.findViewById(R.id.btn_send_report).performClick();

		// The started intent wraps the mail intent in EXTRA_INTENT, the way a chooser intent does.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { mContext.getString(R.string.bug_report_recipient) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mail body is exactly the text shown on the screen.
		assertEquals(message.getText().toString(), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertTrue(activity.isFinishing());

		// "don't show again" silences this report, even when forced
		assertFalse(new BugNotification.Builder(mContext, problem).setForce(true).show());
	}


	@Test
	public void testNotificationOpensTheReport()
	{
		// Only a message and a notification id are given, with no title; show() returns true once
		// the notification is posted under id 998.
		assertTrue(new BugNotification.Builder(mContext).setMessage("not syncing - invalid device").setNotificationId(998).show());

		Notification notification = shadowOf(mContext.getSystemService(NotificationManager.class)).getNotification(998);
		// The title is checked against the application's label, the fallback when no title is set.
		assertEquals("DAV Sync", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent report = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BugNotification.class.getName(), report.getComponent().getClassName());
		// The message travels to the activity under the extra "org.dmfs.bugNotifications.MESSAGE".
		assertEquals("not syncing - invalid device", report.getStringExtra("org.dmfs.bugNotifications.MESSAGE"));
	}
}
