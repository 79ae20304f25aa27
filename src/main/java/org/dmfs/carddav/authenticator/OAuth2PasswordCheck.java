/*
 * Runs an OAuth2 authorization in a WebView for the account given in the intent and stores the
 * resulting tokens with the AccountManager. onCreate builds the client from the intent's data URI,
 * asks it for the first URL and loads that URL. AuthWebViewClient catches each navigation starting
 * with the client's redirect prefix and feeds it back to the client. When the client returns no
 * further URL, VerifyTask fetches the access token off the UI thread while dialog 928 is shown.
 * onPostExecute then saves the refresh token as the account password and the access token as an
 * auth token.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AbstractAuthenticatorActivity;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;

public class OAuth2PasswordCheck extends AbstractAuthenticatorActivity
{
	private Account account;

	/**
	 * Set only by the progress dialog's cancel listener and read only in onPostExecute, so a
	 * cancelled fetch still runs to its end but its tokens are not stored.
	 */
	private boolean cancelled = false;

	/**
	 * -1 means there is no notification to cancel once the tokens are stored.
	 */
	private int notificationId;
	private Uri redirectUri;
	private OAuth2Client oauth;
	private String redirectPrefix;
	private WebView webView;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		redirectUri = intent.getData();

		account = intent.getParcelableExtra("account");

		try
		{
			// If reflective construction fails, the exception is only printed and oauth stays
			// null, which the check below turns into a failure toast and finish.
			oauth = new OAuth2(this, redirectUri).createClient();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		if (oauth == null)
		{
			failAuthorization();
			return;
		}
		oauth.setProxy(ProxySettings.getProxyHost(this, account));
		redirectPrefix = oauth.getRedirectUrl();

		oauth.prepare();
		String url = null;
		try
		{
			// Passing null asks the client for the starting URL, since no redirect has been
			// received yet.
			url = oauth.nextUrl(null);
		}
		catch (OAuth2ErrorException e1)
		{
			e1.printStackTrace();
			failAuthorization();
			return;
		}
		catch (OAuth2ProtocolException e2)
		{
			e2.printStackTrace();
			failAuthorization();
			return;
		}

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removing all cookies keeps an earlier login session in the WebView from being reused for
		// this authorization.
		cookieManager.removeAllCookie();

		webView = new WebView(this);

		setContentView(webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(url);
		webView.setWebViewClient(new AuthWebViewClient());

		// The id may arrive as a string or an int extra; a string that does not parse as an
		// integer becomes -1.
		if (intent.getStringExtra("org.dmfs.PasswordQuery.notificationId") != null)
		{
			try
			{
				notificationId = Integer.parseInt(intent.getStringExtra("org.dmfs.PasswordQuery.notificationId"));
			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = intent.getIntExtra("org.dmfs.PasswordQuery.notificationId", -1);
		}
	}


	private void failAuthorization()
	{
		Toast.makeText(this, R.string.authorization_failed, Toast.LENGTH_SHORT).show();
		finish();
	}


	private class AuthWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Before Honeycomb, redirects are caught here; from Honeycomb on,
			// shouldOverrideUrlLoading catches them, so each redirect is handled by only one of
			// the two methods.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				if (url.startsWith(redirectPrefix))
				{
					view.stopLoading();
					String nextUrl;
					try
					{
						nextUrl = oauth.nextUrl(url);
					}
					catch (OAuth2ErrorException e)
					{
						Toast t;
						if (e.getError() != null)
						{
							// Underscores in the error code become spaces for display, so
							// "access_denied" is shown as "access denied".
							t = Toast.makeText(OAuth2PasswordCheck.this,
								getString(R.string.authorization_failed_with_error, e.getError().replace("_", " ")),
								Toast.LENGTH_SHORT);
						}
						else
						{
							t = Toast.makeText(OAuth2PasswordCheck.this, R.string.authorization_failed, Toast.LENGTH_SHORT);
						}
						t.show();
						OAuth2PasswordCheck.this.finish();
						return;
					}
					catch (OAuth2ProtocolException e)
					{
						Toast.makeText(OAuth2PasswordCheck.this, R.string.authorization_failed, Toast.LENGTH_SHORT)
							.show();
						OAuth2PasswordCheck.this.finish();
						return;

					}
					// A null URL means the flow has no further page, so the token fetch starts; a
					// non-null URL falls through and the page keeps loading.
					if (nextUrl == null)
					{
						new VerifyTask().execute(oauth);
						showDialog(928);
						return;
					}
				}
			}
			super.onPageStarted(view, url, favicon);

		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// On these versions every navigation is loaded manually and true is returned, so the
			// WebView never loads the original URL by itself; a matched redirect is replaced by
			// the client's next URL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (url.startsWith(redirectPrefix))
				{
					// the redirect URI was reached, hand the response to the OAuth2 client
					try
					{
						url = oauth.nextUrl(url);
					}
					catch (OAuth2ErrorException e)
					{
						Toast t;
						if (e.getError() != null)
						{
							t = Toast.makeText(OAuth2PasswordCheck.this,
								getString(R.string.authorization_failed_with_error, e.getError().replace("_", " ")),
								Toast.LENGTH_SHORT);
						}
						else
						{
							t = Toast.makeText(OAuth2PasswordCheck.this, R.string.authorization_failed, Toast.LENGTH_SHORT);
						}
						t.show();
						OAuth2PasswordCheck.this.finish();
						return true;
					}
					catch (OAuth2ProtocolException e)
					{
						Toast.makeText(OAuth2PasswordCheck.this, R.string.authorization_failed, Toast.LENGTH_SHORT)
							.show();
						OAuth2PasswordCheck.this.finish();
						return true;

					}
					if (url == null)
					{
						showDialog(928);
						new VerifyTask().execute(oauth);
						return true;
					}
				}
				view.loadUrl(url);

				return true;
			}
			// False lets older versions load the page normally, leaving redirect handling to
			// onPageStarted.
			return false;
		}

	};


	/**
	 * Fetches the tokens in the background and stores them in the account.
	 */
	private class VerifyTask extends AsyncTask<OAuth2Client, Void, OAuth2Client>
	{
		@Override
		protected OAuth2Client doInBackground(OAuth2Client... params)
		{
			try
			{
				// Exceptions are only printed; the client is returned either way, so onPostExecute
				// always runs its checks and storage step.
				params[0].getAccessToken();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2ProtocolException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2ErrorException e)
			{
				e.printStackTrace();
			}
			return params[0];
		}
		@Override
		protected void onPostExecute(OAuth2Client result)
		{
			// When the user cancelled, the dialog is removed and the activity finishes without
			// storing anything or cancelling the notification.
			if (cancelled)
			{
				removeDialog(928);
				finish();
				return;
			}
			if (notificationId != -1)
			{
				((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(notificationId);
			}

			AccountManager am = AccountManager.get(getBaseContext());

			try
			{
				// The refresh token, wrapped in OAuth2Secret, becomes the account password; the
				// access token and its expiry become an auth token whose type is the full redirect
				// URI string.
				OAuth2Secret secret = new OAuth2Secret(OAuth2PasswordCheck.this, oauth.getRefreshToken(),
					redirectUri.getSchemeSpecificPart(), null);
				am.setPassword(account, secret.toString());

				OAuth2AuthToken token = new OAuth2AuthToken(OAuth2PasswordCheck.this, oauth.getAccessToken(), oauth.getExpiry(),
					redirectUri.getSchemeSpecificPart(), null);
				am.setAuthToken(account, redirectUri.toString(), token.toString());

				// Reached only when both values were stored. On an exception a message is shown
				// and the activity finishes.
				OAuth2PasswordCheck.this.finish();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				failAuthorization();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failAuthorization();
			}
			catch (OAuth2ProtocolException e)
			{
				e.printStackTrace();
				failAuthorization();
			}
			catch (OAuth2ErrorException e)
			{
				e.printStackTrace();
				failAuthorization();
			}

			// Runs after both success and failure, because the catch blocks only report the error
			// and do not return.
			removeDialog(928);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 928:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.dlg_wait_for_verification));
			dialog.setIndeterminate(true);
			// Cancelling does not stop the background task; it only sets the flag checked in
			// onPostExecute.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					cancelled = true;
				}
			});
			return dialog;
		}
		}

		return null;
	}
}
