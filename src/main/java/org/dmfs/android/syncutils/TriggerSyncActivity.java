/*
 * When started with ACTION_SYNC, requests a manual sync and then finishes in onCreate. If the
 * intent names an account in the "account" extra, only that account is synced. Otherwise every
 * account whose type belongs to an authenticator in this app's package is synced. Each account
 * gets one sync request per authority returned by SyncAuthorities.getSyncableAuthorities.
 */
package org.dmfs.android.syncutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.android.sync.SyncAuthorities;
import org.dmfs.carddav.lib.R;

public class TriggerSyncActivity extends PreferenceActivity
{
	private void syncAccount(Account account, Bundle extras, boolean showToast)
	{
		for (String syncAuthority : SyncAuthorities.getSyncableAuthorities(account, false))
		{
			ContentResolver.requestSync(account, syncAuthority, extras);
			// The toast sits inside the loop, so an account with two syncable authorities shows
			// two toasts.
			if (showToast)
			{
				Toast.makeText(this, getString(R.string.toast_syncing_account_x, account.name), Toast.LENGTH_SHORT).show();
			}
		}
	}


	private void syncAllAccounts(Bundle extras)
	{
		AccountManager am = AccountManager.get(this);
		String myPackageName = this.getPackageName();

		Set<String> accountsTypes = new HashSet<String>(8);
		// iterate over authenticators and build a set of account types for those owned by this app
		for (AuthenticatorDescription authenticator : am.getAuthenticatorTypes())
		{
			if (myPackageName.equals(authenticator.packageName))
			{
				accountsTypes.add(authenticator.type);
			}
		}

		// now iterate over all accounts and request a sync for those of these types
		for (Account account : am.getAccounts())
		{
			if (accountsTypes.contains(account.type))
			{
				// Bulk syncs never show a toast.
				syncAccount(account, extras, false);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (Intent.ACTION_SYNC.equals(intent.getAction()))
		{
			Account account = null;
			Bundle extras = intent.getExtras();
			boolean showToast = false;

			if (extras == null)
			{
				extras = new Bundle();
			}
			else
			{
				account = extras.getParcelable("account");
				// Both control extras are removed so they are not passed to requestSync as sync
				// extras.
				extras.remove("account");
				showToast = extras.getBoolean("org.dmfs.SHOW_TOAST", false);
				extras.remove("org.dmfs.SHOW_TOAST");
			}

			// The extras passed on are the intent's extras, or an empty Bundle if it had none.
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

			if (account != null)
			{
				syncAccount(account, extras, showToast);
			}
			else
			{
				syncAllAccounts(extras);
			}
		}

		// Runs for any action, so the activity never stays open.
		finish();
	}
}
