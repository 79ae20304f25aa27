/*
 * Answers the AccountManager's calls for this account type without doing the work itself: each
 * supported call returns a bundle whose KEY_INTENT names the activity that will, and the
 * AccountAuthenticatorResponse travels inside that intent so the activity can report the result.
 * Property editing is refused with an error code, and feature checks always answer false.
 */
package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity;

import org.dmfs.android.discovery.SetupActivity;


/**
 * The authenticator of the app's account type. New accounts are set up in the setup activity, passwords are asked for and confirmed in the
 * PasswordQuery activity, credentials are renewed in the screen of the account's auth token type (SmoothUpdateAuthDispatchActivity).
 */
public class LegacyAuthenticator extends AbstractAccountAuthenticator
{
	/**
	 * Used to build every intent and to look up the secret store that gives a token type its
	 * label.
	 */
	private final Context mContext;


	public LegacyAuthenticator(Context context)
	{
		super(context);
		mContext = context;
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		return result;
	}


	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		// The setup activity gets the response so it can hand the new account back; the account
		// type, token type, features and options are not passed on.
		Intent intent = new Intent(mContext, SetupActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intentResult(intent);
	}


	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		return intentResult(passwordQuery(response, account).putExtra("confirm", true));
	}


	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		// No token is returned here: the password query screen is always shown, with the return
		// flag set, and the requested token type and options are ignored.
		return intentResult(passwordQuery(response, account).putExtra("return", true));
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		SecretStore store = SecretStore.forType(mContext, authTokenType);
		// Unknown or null types give a null label, e.g. a type like foo: that has no authority.
		return store == null ? null : store.getLabel(mContext);
	}


	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		// setClass swaps the target of the password query intent for the dispatch activity and
		// keeps its account and response extras.
		return intentResult(passwordQuery(response, account).setClass(mContext, SmoothUpdateAuthDispatchActivity.class));
	}


	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}


	private Intent passwordQuery(AccountAuthenticatorResponse response, Account account)
	{
		Intent intent = new Intent().setClassName(mContext, "com.taltevel.android.core.PasswordQueryActivity");
		intent.putExtra("account", account);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intent;
	}


	private Bundle intentResult(Intent intent)
	{
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}
}
