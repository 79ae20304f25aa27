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
 * OAuth2 re-authorization with the account's OAuth2 service URI as data, for any other type the password wizard where this build has one (the
 * iCloud build), else the password query. The extras go along.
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
		Intent wizard = new Intent("com.taltevel.action.PASSWORD_WIZARD").setPackage(getPackageName());
		if (SecretStore.forType(this, authTokenType) instanceof OAuth2)
		{
			intent.setClass(this, OAuth2PasswordCheck.class).setData(Uri.parse(authTokenType));
		}
		else if (wizard.resolveActivity(getPackageManager()) != null)
		{
			intent = wizard.putExtras(getIntent());
		}
		startActivity(intent);
		finish();
	}
}
