/*
 * Opens the setup screen for a password setup, clicks its About menu item, and starts the activity
 * that the click launched. The test then checks that activity's title and the joined text of every
 * TextView in its window. texts walks the view tree depth first and appends each TextView's text
 * followed by '|', so a single contains check covers the whole screen.
 */
package org.dmfs.android.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * The about box a setup screen's About menu opens shows the app label as its title and the text of its asset with the placeholders filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
	@Test
	public void testAboutBoxShowsItsAsset()
	{
		Intent setup = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		AuthenticatorActivity screen = Robolectric.buildActivity(AuthenticatorActivity.class,
			setup.setClass(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)).setup().get();
		Shadows.shadowOf(screen).clickMenuItem(R.id.about);
		// The intent recorded for the About click is used as is to build the about activity.
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();

		assertEquals("DAV Sync", activity.getTitle().toString());
		String text = texts(activity.getWindow().getDecorView());
		assertTrue(text, text.contains("DAV Sync syncs your calendars (CalDAV)"));
	}


	private static String texts(View view)
	{
		StringBuilder result = new StringBuilder();
		if (view instanceof TextView)
		{
			result.append(((TextView) view).getText()).append('|');
		}
		// This is checked separately from the TextView case, so containers contribute only their
		// children's text and other leaves add nothing.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				result.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result.toString();
	}
}
