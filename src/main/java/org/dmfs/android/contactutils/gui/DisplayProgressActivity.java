package org.dmfs.android.contactutils.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.carddav.lib.R;

/**
 * A simple activity to display progress instead of a notification. An Intent is passed into the activity and handed to a {@link CopyProgressFragment}, which
 * displays the progress of the service started with it.
 * 
 */
public class DisplayProgressActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_progress);

		// begin a fragment transaction
		FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();

		CopyProgressFragment progressFragment = new CopyProgressFragment();

		// hand the service intent to the fragment
		Intent startIntent = getIntent();
		// Without this extra the fragment receives no copy intent.
		if (startIntent.hasExtra("extra_service_start_intent"))
		{
			// The nested service intent is unwrapped from the extras and handed over before the
			// fragment is added.
			progressFragment.setCopyIntent((Intent) startIntent.getExtras().getParcelable("extra_service_start_intent"));
		}

		// Add the fragment to the 'progress_fragment' container
		if (savedInstanceState == null)
		{
			fragmentManager.add(R.id.progress_fragment, progressFragment);
			fragmentManager.commit();
		}
	}


	/**
	 * Leaving, for instance by pressing Home, finishes the activity instead of keeping it in the
	 * background.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// close this activity when the user leaves it
		finish();
	}
}
