package com.taltevel.smoothsetup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.carddav.authenticator.OAuth2PasswordCheck;


/**
 * Opens the screen that renews the credentials of the account in the extra <code>account</code>, chosen by the account's auth token type: the
 * OAuth2 re-authorization with the account's OAuth2 service URI as data, the password query for any other type. The extras go along.
 */
public final class SmoothUpdateAuthDispatchActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Account account = getIntent().getParcelableExtra("account");
		String authTokenType = AccountManager.get(this).getUserData(account, "authtoken_type");
		Intent intent = new Intent().setClassName(this, "com.taltevel.android.core.PasswordQueryActivity").putExtras(getIntent());
		if (SecretStore.forType(this, authTokenType) instanceof OAuth2)
		{
			intent.setClass(this, OAuth2PasswordCheck.class).setData(Uri.parse(authTokenType));
		}
		startActivity(intent);
		finish();
	}
}
