/*
 * Runs an interactive OAuth2 authorization inside a WebView. onCreate builds an OAuth2Client from
 * the OAuth2 store for the intent's data URI, points its redirect at a local address and loads the
 * client's first URL. RedirectClient feeds redirects to that address back to the client, which
 * returns either another URL to load or null once authorization is complete. Then a progress
 * dialog is shown and TokenFetchTask fetches tokens off the UI thread. onPostExecute stores a
 * refresh-token secret and an access token via setAuthenticationResult, unless the dialog was
 * cancelled.
 */
package org.dmfs.android.authenticator;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;

public class OAuth2AuthenticatorActivity extends AbstractAuthenticatorActivity {

    /**
     * The intent's data, used as the resource URL for the OAuth2 store.
     */
    private Uri redirectUri;

    private WebView webView;
    
    private OAuth2Client oauthClient;
    /**
     * Written by the dialog's cancel listener and read in onPostExecute, both on the UI thread.
     */
    private boolean cancelled = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        redirectUri = getIntent().getData();

        try {
        	OAuth2 oauth2 = new OAuth2(this, redirectUri);
        	this.oauthClient = oauth2.createClient();
        } catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        
        // This address must match the prefix tested in RedirectClient; changing one requires
        // changing the other. It also replaces the redirect set by createClient.
        this.oauthClient.setRedirectUrl("http://localhost:7899");


        String authorizationUrl = null;
        try {
			// Passing null asks the client for the first page of the flow; errors end the activity
			// before any view is created.
			authorizationUrl = this.oauthClient.nextUrl(null);
		} catch (OAuth2ErrorException e1) {
			e1.printStackTrace();
			showFailure();
			return;
		} catch (OAuth2ProtocolException e1) {
			e1.printStackTrace();
			showFailure();
			return;
		}


        webView = new WebView(this);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(authorizationUrl);
        webView.setWebViewClient(new RedirectClient());
    }

    private void showFailure() {
        Toast.makeText(this, R.string.authorization_failed, Toast.LENGTH_SHORT).show();
        // The toast stays on screen after the activity finishes.
        finish();
    }
    

    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;

        switch (id) {
            // This id must match the showDialog and removeDialog calls in this class.
            case 928: // progress dialog
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.dlg_wait_for_verification));
                dialog.setIndeterminate(true);
                // Cancelling only sets the flag; the running task continues, and its result is
                // discarded in onPostExecute.
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled  = true;
					}
				});
                break;
            default:
                // there are no other dialogs in this Activity
                dialog = null;
                break;
        }

        return dialog;
    }

    private class RedirectClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the local redirect goes to the client; any other URL falls through and is
            // loaded in the same WebView.
            if (url.startsWith("http://localhost:7899")) {
                try {
					url = oauthClient.nextUrl(url);
				} catch (OAuth2ErrorException e) {

                    Toast failure = null;

                    // Underscores in the error code are replaced, so "access_denied" is shown as
                    // "access denied".
                    if (e.getError() != null) {
                        failure = Toast.makeText(OAuth2AuthenticatorActivity.this, getString(
                                R.string.authorization_failed_with_error,
                                e.getError().replace("_", " ")), Toast.LENGTH_SHORT);
                    } else {
                        failure = Toast.makeText(OAuth2AuthenticatorActivity.this,
                                R.string.authorization_failed, Toast.LENGTH_SHORT);
                    }
                    failure.show();

                	finish();
                	return true;
				} catch (OAuth2ProtocolException e) {
                    Toast.makeText(OAuth2AuthenticatorActivity.this,
							R.string.authorization_failed,
							Toast.LENGTH_SHORT).show();
                	finish();
                	url = null;
                	return true;
				}


                // The token fetch starts only when nextUrl(url) leaves url null. A non-null URL is
                // loaded as a page.
                if (url == null) {
                	showDialog(928);
                	new TokenFetchTask().execute(oauthClient);
                	return true;
                }
            }
            
            view.loadUrl(url);
            // Returning true stops the WebView from handling the navigation itself; the explicit
            // loadUrl does it instead.
            return true;
        }
    }

    
    /**
     * The client is both the input and the result; a null result marks a failed fetch.
     */
    private class TokenFetchTask extends AsyncTask<OAuth2Client, Void, OAuth2Client> {

		@Override
		protected OAuth2Client doInBackground(OAuth2Client... params) {
			try {
				// Errors are printed and null is returned, which onPostExecute reports as a
				// failure. Otherwise onPostExecute reads the client's tokens.
				params[0].getAccessToken();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (OAuth2ProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (OAuth2ErrorException e) {
				e.printStackTrace();
				return null;
			}
			// The client now holds the tokens that onPostExecute reads.
			return (params[0]);
		}
		
		@Override
		protected void onPostExecute(OAuth2Client result) {
			// Cancellation is checked first, so even a successful fetch is dropped and the
			// activity finishes without a result.
			if (cancelled)
			{
				finish();
				return;
			}
			
			if (result == null)
			{
				removeDialog(928);
				showFailure();
				return;
			}
			
			try {
				// The secret carries only the refresh token, with null id and scope. The expiry is
				// computed now as the current time plus getExpiresIn. The getters declare the same
				// checked exceptions, hence the catches below.
				setAuthenticationResult(null, 
						new OAuth2Secret(OAuth2AuthenticatorActivity.this, result.getRefreshToken(), null, null),
						new OAuth2AuthToken(OAuth2AuthenticatorActivity.this, result.getAccessToken(), System.currentTimeMillis() + result.getExpiresIn(), null, null));
				finish();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				showFailure();
			} catch (IOException e) {
				e.printStackTrace();
				showFailure();
			} catch (OAuth2ProtocolException e) {
				e.printStackTrace();
				showFailure();
			} catch (OAuth2ErrorException e) {
				e.printStackTrace();
				showFailure();
			}
			
			// Reached on every path except cancellation and a failed fetch, which finish and
			// return earlier.
			removeDialog(928);
		}
    }
}
