/*
 * Builds the chooser with a one-entry Bundle under the "addressbooks" extra, checks that its list
 * shows one row, clicks that row and reads the "url" extra from the activity's result intent.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The address book chooser lists the given books and returns the clicked one.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectAddressbookActivityTest
{
	@Test
	public void testReturnsTheChosenAddressbook()
	{
		Bundle books = new Bundle();
		// The key is what the click must hand back as the url extra; the value is not checked.
		books.putString("http://127.0.0.1:5232/user/contacts/", "Contacts");
		SelectAddressbookActivity activity = Robolectric.buildActivity(SelectAddressbookActivity.class, new Intent().putExtra("addressbooks", books)).setup()
			.get();
		ListView list = (ListView) activity.findViewById(R.id.select_addressbook_addressbooklist);
		assertEquals(1, list.getAdapter().getCount());

		// performItemClick needs a row view, so the adapter builds the view for position 0 here;
		// position 0 and id 0 pick the only entry.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("http://127.0.0.1:5232/user/contacts/", shadowOf(activity).getResultIntent().getStringExtra("url"));
	}
}
