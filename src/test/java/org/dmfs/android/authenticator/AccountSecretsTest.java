/*
 * Tests how account passwords are kept in the AccountManager and read back through SecretStore.
 * The first test stores a UserCredentialsSecret string as the account password, with a HOST
 * user-data entry. It then checks that the plain password does not appear in the stored value,
 * that the bound account service reports the host as the caldav service URI, and that the
 * "password:" loader returns the user name and password. The second test stores a password
 * encrypted directly with PasswordCipherProvider and keeps the user name in USER data; the same
 * loader must still read both.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taltevel.android.core.services.LegacyAccountService;
import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.services.AccountService;

import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.carddav.lib.R;
import org.dmfs.iterators.decorators.FilteredIterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * A password stored for an account is encrypted in the AccountManager and comes back as the account's server settings, next to the services the
 * account service tells.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSecretsTest
{
	@Test
	public void testStoredPasswordIsEncryptedAndReadBack() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("alice", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("HOST", "http://127.0.0.1:5232/alice/");
		// The account password is the secret's string form, not the plain password; the next
		// assertion depends on that.
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "s3cret-pw", null).toString(), userData);

		// Only the absence of the plain text is checked, not how the stored value is encoded.
		assertFalse(accountManager.getPassword(account).contains("s3cret-pw"));

		// Bound with the action string the service answers to, and wrapped through the AIDL stub
		// as a remote caller would see it.
		AccountService accountService = AccountService.Stub.asInterface(
			Robolectric.setupService(LegacyAccountService.class).onBind(new Intent("com.taltevel.action.ACCOUNT_SERVICE")));
		ProviderService caldav = new FilteredIterator<>(accountService.getAccount(account).getProvider().getServices(),
			service -> "caldav".equals(service.getServiceType())).next();
		assertEquals("http://127.0.0.1:5232/alice/", caldav.getUri().toString());

		// The loader is picked by the auth-type prefix "password:" and reads the account's stored
		// password and user data.
		ServerSettings settings = SecretStore.forType(context, "password:").getLoader(context, account).getServerSettings(context);
		assertEquals("alice", settings.getUsername());
		assertEquals("s3cret-pw", settings.getCredentials().getPassword());
	}


	@Test
	public void testOldEncryptedPasswordIsReadWithUserData() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("bob", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("USER", "bob");
		// No user name is part of this stored password, so the loader has to take "bob" from the
		// USER user-data entry.
		accountManager.addAccountExplicitly(account, PasswordCipherProvider.INSTANCE.encrypt(context, null, "old-pw"), userData);

		ServerSettings settings = SecretStore.forType(context, "password:").getLoader(context, account).getServerSettings(context);
		assertEquals("bob", settings.getUsername());
		assertEquals("old-pw", settings.getCredentials().getPassword());
	}
}
