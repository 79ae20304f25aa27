/*
 * Shows the attachment list of one event in a fragment container. The event id is the numeric last
 * path segment of the launching intent's data URI; it goes to AttachmentListFragment.newInstance,
 * and the result replaces whatever is in attachment_list_fragment.
 */
package org.dmfs.caldav.lib;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.caldav.lib.R.id;
import org.dmfs.caldav.lib.R.layout;
import org.dmfs.log.Log2;

public class ExtendedEventDetailsActivity extends FragmentActivity
{
	/**
	 * Only used in the debug log below.
	 */
	@Retain(name = "customAppUri")
	private String mCustomAppUri;


	@Override
	protected void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		setContentView(layout.activity_extended_event_details);
		Intent intent = getIntent();
		FragmentManager fm = getSupportFragmentManager();
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			Log2.debug("", extras.keySet().toString());
		}
		Log2.debug("", mCustomAppUri + " " + intent.getData().toString() + "   " + ContentUris.parseId(intent.getData()));

		// Only on a fresh start; after recreation the restored fragment is kept instead of adding
		// a second one.
		if (pSavedInstanceState == null)
		{
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			AttachmentListFragment rvf = AttachmentListFragment.newInstance(ContentUris.parseId(intent.getData()));
			fragmentTransaction.replace(id.attachment_list_fragment, rvf);
			fragmentTransaction.commit();
		}
	}
}
