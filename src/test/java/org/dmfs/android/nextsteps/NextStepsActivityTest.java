/*
 * Launches the next steps screen for a fresh account and checks the title, the message and which
 * steps are listed. Then it clicks the button of the account settings step and checks the intent
 * that button starts.
 */
package org.dmfs.android.nextsteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;


/**
 * After a setup the next steps screen shows the message and the steps that apply, and a step's button starts its action for the account.
 */
@RunWith(RobolectricTestRunner.class)
public class NextStepsActivityTest
{
	@Test
	public void testShowsStepsThatApply()
	{
		Application context = RuntimeEnvironment.getApplication();
		// AsyncTask work now runs directly on the calling thread, so the list of steps is complete
		// once the main looper has been idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Account account = new Account("me@example.com", "org.dmfs.account.test");
		NextStepsActivity.launch(context, "Congratulations", "Your account <b>me@example.com</b> is ready.", account);

		NextStepsActivity activity = Robolectric.buildActivity(NextStepsActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Congratulations", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		// The message is given as HTML; toString of the shown text drops the bold tag, leaving
		// plain words.
		assertEquals("Your account me@example.com is ready.", ((TextView) activity.findViewById(android.R.id.message)).getText().toString());
		// the workaround step doesn't apply on this device
		ViewGroup steps = (ViewGroup) activity.findViewById(R.id.next_steps);
		View settingsStep = null;
		// Each row's title is read from text1: no row may be the install-workaround step, and the
		// row titled edit account settings is kept; if none has that title, settingsStep stays
		// null and the click below fails.
		for (int i = 0; i < steps.getChildCount(); ++i)
		{
			String title = ((TextView) steps.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
			assertNotEquals(context.getString(R.string.next_step_title_install_workaround_app), title);
			if (title.equals(context.getString(R.string.next_step_title_edit_account_settings)))
			{
				settingsStep = steps.getChildAt(i);
			}
		}

		settingsStep.findViewById(android.R.id.button1).performClick();
		Intent action = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.dmfs.android.ACCOUNT_SETTINGS", action.getAction());
		// The started action carries the same account that was passed to launch.
		assertEquals(account, action.getParcelableExtra("account"));
	}
}
