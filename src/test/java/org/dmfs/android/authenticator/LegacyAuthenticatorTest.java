/*
 * Drives the authenticator binder of LegacyAuthenticationService as the AccountManager would,
 * collecting each answer in mResult through mResponse. One test calls addAccount, getAuthToken,
 * confirmCredentials and updateCredentials in turn and checks the intent each returns. These are
 * the setup activity, the password query carrying the account and the return flag, and the confirm
 * flag. For updateCredentials it is a dispatch activity that, once started, opens the password
 * query for the account.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The AccountManager's calls to the app's authenticator: adding an account opens the setup, a token or a confirmation is asked for in the password
 * query, new credentials in the screen of the account's auth type.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyAuthenticatorTest
{
	/**
	 * One-slot array so the anonymous response can store the latest result; every call overwrites
	 * it, so each result must be read before the next call.
	 */
	private final Bundle[] mResult = new Bundle[1];


	/**
	 * Builds a new service each time and returns its binder through the AIDL stub, as the
	 * AccountManager would see it.
	 */
	private IAccountAuthenticator authenticator()
	{
		Application application = RuntimeEnvironment.getApplication();
		// the AccountManager service holds this permission when it binds an authenticator
		shadowOf(application).grantPermissions("android.permission.ACCOUNT_MANAGER");
		return IAccountAuthenticator.Stub.asInterface(
			Robolectric.setupService(LegacyAuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}


	/**
	 * Results land in mResult and continuation is ignored; an error reported by the authenticator
	 * becomes an AssertionError, so the test fails at the call that caused it.
	 */
	private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub()
	{
		@Override
		public void onResult(Bundle value)
		{
			mResult[0] = value;
		}


		@Override
		public void onRequestContinued()
		{
		}


		@Override
		public void onError(int errorCode, String errorMessage)
		{
			throw new AssertionError(errorMessage);
		}
	};


	@Test
	public void testAnswersWithTheSetupAndPasswordQueryIntents() throws Exception
	{
		String accountType = RuntimeEnvironment.getApplication().getString(R.string.account_type);
		IAccountAuthenticator authenticator = authenticator();

		// The same auth type "password:" is used for all calls; addAccount needs no existing
		// account.
		authenticator.addAccount(mResponse, accountType, "password:", null, new Bundle());
		Intent setup = mResult[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals("org.dmfs.android.discovery.SetupActivity", setup.getComponent().getClassName());

		Account account = new Account("alice", accountType);
		// At this point the account is not yet in the AccountManager, and the token request must
		// still answer with the query intent.
		authenticator.getAuthToken(mResponse, account, "password:", new Bundle());
		Intent query = mResult[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals("com.taltevel.android.core.PasswordQueryActivity", query.getComponent().getClassName());
		assertEquals(account, query.getParcelableExtra("account"));
		assertEquals(true, query.getBooleanExtra("return", false));

		authenticator.confirmCredentials(mResponse, account, new Bundle());
		// confirmCredentials answers with an intent too, told apart by the confirm extra set to
		// true.
		assertEquals(true, ((Intent) mResult[0].getParcelable(AccountManager.KEY_INTENT)).getBooleanExtra("confirm", false));

		// new credentials for a password account: the dispatch of the auth error notification opens the password query
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
		// Unlike the calls above, updateCredentials runs only after the account has been added.
		authenticator.updateCredentials(mResponse, account, "password:", new Bundle());
		Intent update = mResult[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(SmoothUpdateAuthDispatchActivity.class.getName(), update.getComponent().getClassName());
		// Building the dispatch activity from the returned intent and running setup makes it start
		// its next activity, which the shadow records for reading back.
		Intent password = shadowOf(Robolectric.buildActivity(SmoothUpdateAuthDispatchActivity.class, update).setup().get()).getNextStartedActivity();
		assertEquals("com.taltevel.android.core.PasswordQueryActivity", password.getComponent().getClassName());
		assertEquals(account, password.getParcelableExtra("account"));
	}
}
