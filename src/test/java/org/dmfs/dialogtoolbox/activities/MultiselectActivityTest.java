/*
 * Drives the list picker activity under Robolectric with three names and colors, so rows show in
 * name order while results carry each name's index in the input list. The multiselect case
 * pre-checks one key, checks one more row and presses next, then reads the key list back. The
 * single-select case clicks one row and reads the single key from the result intent.
 */
package org.dmfs.dialogtoolbox.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;


/**
 * The list picker shows the names sorted, pre-checks the given keys and returns the keys (original indices) of the checked rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiselectActivityTest
{
	private Intent intent()
	{
		// Input order Work, Home, Birthdays gives the keys 0, 1 and 2; the colors list lines up
		// with the names by position.
		return new Intent().putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("Work", "Home", "Birthdays")))
			.putIntegerArrayListExtra("colors", new ArrayList<Integer>(Arrays.asList(0xff0000ff, 0xff00ff00, 0xffff0000))).putExtra("showcolors", true);
	}


	@Test
	public void testMultiselectReturnsTheChosenKeys()
	{
		Intent intent = intent().putExtra("multiselect", true).putExtra("next", "Next")
			.putIntegerArrayListExtra("keys", new ArrayList<Integer>(Arrays.asList(0)));
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.multiselect_activity_list);

		// sorted: Birthdays(2), Home(1), Work(0); key 0 is "Work", the last row
		assertTrue(list.isItemChecked(2));
		// Row 0 is Birthdays, key 2, so the checked keys come back in row order: 2, then the
		// pre-checked 0 from the last row.
		list.setItemChecked(0, true);
		activity.onNextClick(null);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Arrays.asList(2, 0), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void testSingleSelectReturnsTheKeyOfTheClickedRow()
	{
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent()).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.multiselect_activity_list);
		// Row 1 of the sorted list is Home, which is index 1 in the names extra; getIntExtra
		// yields -1 if no key was set.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("key", -1));
	}
}
