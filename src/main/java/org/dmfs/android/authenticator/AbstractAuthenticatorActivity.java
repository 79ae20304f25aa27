package org.dmfs.android.authenticator;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;


/**
 * An activity that obtains a secret for an account, started with the {@link AccountAuthenticatorResponse} of the AccountManager in the extra
 * {@link AccountManager#KEY_ACCOUNT_AUTHENTICATOR_RESPONSE} (if any). The result set with
 * {@link #setAuthenticationResult(String, StoredSecret, AuthToken)} goes to that response and to the caller of the activity when it finishes; without
 * a result the request counts as cancelled.
 */
public abstract class AbstractAuthenticatorActivity extends Activity
{
	/**
	 * The extra of the result intent that holds the {@link StoredSecret}.
	 */
	public final static String EXTRA_SECRET = "auth_secret";

	/**
	 * The extra of the result intent that holds the {@link AuthToken}.
	 */
	public final static String EXTRA_AUTH_TOKEN = "auth_token";

	private AccountAuthenticatorResponse mResponse;
	private Bundle mResult;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (mResponse != null)
		{
			mResponse.onRequestContinued();
		}
	}


	/**
	 * Sets the result of the authentication.
	 *
	 * @param accountName
	 *            The name of the account, <code>null</code> if not known.
	 * @param secret
	 *            The long-term secret, stored as the account's password.
	 * @param token
	 *            The auth token, may be <code>null</code>.
	 */
	public void setAuthenticationResult(String accountName, StoredSecret secret, AuthToken token)
	{
		mResult = new Bundle();
		if (accountName != null)
		{
			mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
		}
		mResult.putString(AccountManager.KEY_PASSWORD, secret.toString());
		mResult.putParcelable(EXTRA_SECRET, secret);
		if (token != null)
		{
			mResult.putString(AccountManager.KEY_AUTHTOKEN, token.toString());
			mResult.putParcelable(EXTRA_AUTH_TOKEN, token);
		}
		setResult(RESULT_OK, new Intent().putExtras(mResult));
	}


	@Override
	public void finish()
	{
		if (mResponse != null)
		{
			if (mResult != null)
			{
				mResponse.onResult(mResult);
			}
			else
			{
				mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			mResponse = null;
		}
		super.finish();
	}
}
