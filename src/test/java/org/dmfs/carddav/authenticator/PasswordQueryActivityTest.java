package org.dmfs.carddav.authenticator;

import static org.dmfs.caldav.authenticator.PasswordQueryActivityTest.enter;
import static org.dmfs.caldav.authenticator.PasswordQueryActivityTest.password;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.android.authenticator.LegacyAuthenticator;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The CardDAV password screen checks a new password against the Radicale of stubs/radicale (system property radicale.url) and stores it when the
 * server accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordQueryActivityTest
{
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");


	@Test
	public void testNewPasswordIsStored() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("test", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("URL", BASE + "test/");
		userData.putString("USER", "test");
		userData.putString("authtoken_type", "password:");
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "test", "old", null).toString(), userData);

		// the account authenticator opens the password screen
		Intent query = new LegacyAuthenticator(context).updateCredentials(null, account, "password:", null).getParcelable(AccountManager.KEY_INTENT);
		PasswordQueryActivity activity = Robolectric.buildActivity(PasswordQueryActivity.class, query.setClass(context, PasswordQueryActivity.class))
			.setup().get();
		// a password the server refuses is not taken
		enter(activity, "wrong");
		assertFalse(activity.isFinishing());
		assertEquals("old", password(account));
		enter(activity, "test");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("test", password(account));
	}
}
