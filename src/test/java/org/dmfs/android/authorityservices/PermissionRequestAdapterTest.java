/*
 * Registers a calendar provider that declares a read and a write permission. It then checks three
 * things: PendingPermissions reports those permissions as missing, the adapter's first row shows
 * the permission-required text and requests both permissions on a button click, and the same
 * PendingPermissions object reports nothing once the permissions are granted.
 */
package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.dmfs.android.authorityservices.utils.AuthorityPermissions;
import org.dmfs.android.authorityservices.utils.PendingPermissions;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


/**
 * A calendar provider whose permissions are not granted yields a permission row that requests them; once granted, nothing is pending.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestAdapterTest
{
	@Test
	public void testMissingPermissionShowsTheRequestRow()
	{
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		ProviderInfo provider = new ProviderInfo();
		provider.authority = "com.android.calendar";
		provider.name = "stubs.CalendarProvider";
		provider.packageName = "com.android.providers.calendar";
		provider.readPermission = Manifest.permission.READ_CALENDAR;
		provider.writePermission = Manifest.permission.WRITE_CALENDAR;
		// Registered with the shadow package manager so that the provider and its two permissions
		// can be found under the authority that AuthorityPermissions is given below.
		shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);

		PendingPermissions pending = new PendingPermissions(activity, new AuthorityPermissions(activity, "com.android.calendar"));
		assertTrue(pending.iterator().hasNext());

		View row = new PermissionRequestAdapter(activity, "com.android.calendar", provider, pending).getView(0, null, new FrameLayout(activity));
		// The string resource is formatted with an empty argument and trimmed, which leaves only
		// the text before the placeholder, so this checks the row's prefix without depending on
		// how the permission names are rendered.
		assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString()
			.startsWith(activity.getString(R.string.permission_required, "").trim()));
		row.findViewById(R.id.button).performClick();
		// Read is expected before write, and the list comparison is order-sensitive.
		assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
			Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// The same PendingPermissions instance now yields nothing, so its contents are worked out
		// on each iteration rather than fixed when it was created.
		assertFalse(pending.iterator().hasNext());
	}
}
