/*
 * Checks that both password screens accept only a password the server takes. The test creates an
 * account whose stored secret holds the password "old" and asks the legacy authenticator for its
 * update-credentials intent. It then replays that intent against each screen class through check.
 * check resets the password, types a refused password and then an accepted one through enter, and
 * reads the stored value back through password. enter presses OK by reflection and keeps running
 * the main looper until the screen finishes or its progress dialog is replaced.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.taltevel.android.core.services.LegacyAccountService;

import org.dmfs.android.authenticator.LegacyAuthenticator;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * Both password screens check a new password against the Radicale of stubs/radicale (system property radicale.url) and store it when the server
 * accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordQueryActivityTest
{
	/**
	 * Server root used for the account's URL and HOST. Unless radicale.url is set, it defaults to
	 * a local server on port 5232.
	 */
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");


	@Test
	public void testNewPasswordIsStoredWhenTheServerAcceptsIt() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("test", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("URL", BASE + "test/");
		userData.putString("HOST", BASE + "test/");
		userData.putString("USER", "test");
		// The "password:" token type is also what updateCredentials is asked for below, and it
		// selects the secret store that password() reads.
		userData.putString("authtoken_type", "password:");
		// The secret holds user "test" and password "old"; check later treats "test" as the
		// password the server accepts.
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "test", "old", null).toString(), userData);
		Intent bind = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName());
		// Routes any bindService call with this intent to an in-process LegacyAccountService, so
		// the screens can reach the account service during the check.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(context, LegacyAccountService.class), Robolectric.setupService(LegacyAccountService.class).onBind(bind));

		// the account authenticator opens the password screen
		Intent query = new LegacyAuthenticator(context).updateCredentials(null, account, "password:", null).getParcelable(AccountManager.KEY_INTENT);
		// Both screens get the same intent. check resets the password to "old" first, so the
		// second run does not start from the "test" stored by the first.
		check(com.taltevel.android.core.PasswordQueryActivity.class, query, account);
		check(PasswordQueryActivity.class, query, account);
	}


	private void check(Class<? extends Activity> screen, Intent intent, Account account) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager.get(context).setPassword(account, new UserCredentialsSecret(context, "test", "old", null).toString());
		// The intent is copied and retargeted with setClass, so one set of extras reaches
		// whichever screen is under test; setup() runs create, start and resume.
		Activity activity = Robolectric.buildActivity(screen, new Intent(intent).setClass(context, screen)).setup().get();

		// a password the server refuses is not taken
		enter(activity, "wrong");
		// After a refusal the screen stays open and the store still holds "old".
		assertFalse(activity.isFinishing());
		assertEquals("old", password(account));
		enter(activity, "test");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("test", password(account));
	}


	/**
	 * The screen is known here only as an Activity, so its public onOkClick(View) is found by
	 * reflection and called with a null view.
	 */
	public static void enter(Activity activity, String password) throws Exception
	{
		((EditText) activity.findViewById(R.id.password_edit)).setText(password);
		activity.getClass().getMethod("onOkClick", android.view.View.class).invoke(activity, (Object) null);
		// wait until the check ends: the screen finishes or shows its error instead of the progress
		for (int i = 0; i < 3000 && !activity.isFinishing() && ShadowDialog.getLatestDialog() instanceof ProgressDialog; ++i)
		{
			// Runs pending main-looper tasks so the result of the password check is delivered to
			// the screen.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}


	public static String password(Account account) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Reads the password back through the same "password:" store and the account's server
		// settings, so the stored secret is checked rather than the text field.
		return SecretStore.forType(context, "password:").getLoader(context, account).getServerSettings(context).getCredentials().getPassword();
	}
}
