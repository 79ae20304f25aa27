package org.dmfs.android.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The about box the setup screens build shows the app label as its title and the text of its asset with the placeholders filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
	@Test
	public void testAboutBoxShowsItsAsset()
	{
		Context context = RuntimeEnvironment.getApplication();
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class,
			new InfoBuilder(context).setDefaultTitle().addContent(InfoBuilder.ContentBuilder.forAsset("info.html")).buildIntent()).setup().get();

		assertEquals("DAV Sync", activity.getTitle().toString());
		String text = texts(activity.getWindow().getDecorView());
		assertTrue(text, text.contains("DAV Sync\n"));
		assertTrue(text, text.contains("Syncs your calendars (CalDAV)"));
	}


	private static String texts(View view)
	{
		StringBuilder result = new StringBuilder();
		if (view instanceof TextView)
		{
			result.append(((TextView) view).getText()).append('|');
		}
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
