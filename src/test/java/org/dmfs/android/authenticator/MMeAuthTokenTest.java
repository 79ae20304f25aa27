/*
 * Checks that the "mmeauthtoken:" secret loader still returns the stored user name and password
 * when the sign-in server on port 29741 refuses them, instead of failing. The server knows the
 * user with the password "right" while the account stores "wrong", so the refusal is certain. The
 * server is stopped in finally, even when an assertion fails.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ICloudSignInServer;


/**
 * The MMe secret store falls back to the user's credentials when the MMe login refuses them.
 */
@RunWith(RobolectricTestRunner.class)
public class MMeAuthTokenTest
{
	@Test
	public void testRefusedLoginFallsBackToCredentials() throws Exception
	{
		ICloudSignInServer server = new ICloudSignInServer(29741).user("carol@icloud.com", "right", true);
		try
		{
			Context context = RuntimeEnvironment.getApplication();
			Account account = new Account("carol@icloud.com", context.getString(R.string.account_type));
			AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "carol@icloud.com", "wrong", null).toString(),
				null);

			ServerSettings settings = SecretStore.forType(context, "mmeauthtoken:").getLoader(context, account).getServerSettings(context);
			assertEquals("carol@icloud.com", settings.getUsername());
			// The password handed back is the stored, refused one, not anything obtained from the
			// server.
			assertEquals("wrong", settings.getCredentials().getPassword());
		}
		finally
		{
			server.stop();
		}
	}
}
