package org.dmfs.android.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.carddav.lib.AccountChooserActivity;

/**
 * Starts the {@link AccountChooserActivity} in a new task with the intent this activity was started with and finishes.
 */
public final class DecoupleActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reuses the incoming intent so its action, data and extras reach the chooser, and starts
		// it in its own task.
		startActivity(getIntent().setClass(this, AccountChooserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Finishes right away so this activity does not stay in the back stack.
		finish();
	}
}
