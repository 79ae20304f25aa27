/*
 * Checks that SetupOptionsActivity round-trips its options. Values arrive as strings in a Bundle
 * under a class-named extra, show in the preference screen, and return in the same form under the
 * same key with RESULT_OK when the user presses Back.
 */
package org.dmfs.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The setup options come in as strings, show in the preferences and go back with the user's changes on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupOptionsActivityTest
{
	@Test
	public void testOptionsRoundTrip()
	{
		// The key is the activity's class name plus ".VALUES"; the same key carries the edited
		// values back in the result.
		String key = SetupOptionsActivity.class.getName() + ".VALUES";
		Bundle values = new Bundle();
		values.putString("preemptive_auth", "true");
		values.putString("paranoid_tls", "false");
		values.putString("proxy_type", "no_proxy");
		// Booleans and list values alike come in as strings, here "true", "false" and "no_proxy".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupOptionsActivity.class).putExtra(key, values);
		SetupOptionsActivity activity = Robolectric.buildActivity(SetupOptionsActivity.class, intent).setup().get();
		// the list shows the entry of the value it came with
		assertEquals("No proxy", activity.findPreference("proxy_type").getSummary());

		((CheckBoxPreference) activity.findPreference("paranoid_tls")).setChecked(true);
		// Back, not a button, ends the screen; it must set RESULT_OK with the edited bundle.
		activity.onBackPressed();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bundle result = shadowOf(activity).getResultIntent().getBundleExtra(key);
		assertEquals("true", result.getString("preemptive_auth"));
		// Only paranoid_tls was changed; the other values must come back unchanged and still as
		// strings.
		assertEquals("true", result.getString("paranoid_tls"));
		assertEquals("no_proxy", result.getString("proxy_type"));
	}
}
