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
import org.dmfs.oauth2.e_2;
import org.dmfs.oauth2.b.a_2;
import org.dmfs.oauth2.b.b_2;

/**
 * Runs the OAuth2 authorization in a WebView. It intercepts the redirect to the local address and
 * then fetches the tokens in the background.
 */
public class OAuth2AuthenticatorActivity extends AbstractAuthenticatorActivity {

    private Uri redirectUri;

    private WebView webView;
    
    private e_2 oauthClient;
    private boolean cancelled = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The resource URI arrives as intent data and selects the service details through OAuth2.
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
        
        // This redirect prefix must match the one RedirectClient checks. Otherwise the redirect is
        // loaded as an ordinary page and no tokens are fetched.
        this.oauthClient.b("http://localhost:7899");


        String authorizationUrl = null;
        try {
			authorizationUrl = this.oauthClient.c(null);
		} catch (a_2 e1) {
			e1.printStackTrace();
		} catch (b_2 e1) {
			e1.printStackTrace();
		}


        webView = new WebView(this);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(authorizationUrl);
        webView.setWebViewClient(new RedirectClient());
    }
    

    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;

        switch (id) {
            // This id must match the ones used by showDialog in RedirectClient and removeDialog in
            // TokenFetchTask.
            case 928: // progress dialog
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.dlg_wait_for_verification));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does not stop the running fetch. onPostExecute checks this
						// flag and finishes without storing a result.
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
            // Only redirects to the local address are intercepted. All other URLs keep loading in
            // this WebView.
            if (url.startsWith("http://localhost:7899")) {
                try {
					url = oauthClient.c(url);
				} catch (a_2 e) {

                    Toast failure = null;

                    if (e.a() != null) {
                        failure = Toast.makeText(OAuth2AuthenticatorActivity.this, getString(
                                R.string.authorization_failed_with_error,
                                e.a().replace("_", " ")), Toast.LENGTH_SHORT);
                    } else {
                        failure = Toast.makeText(OAuth2AuthenticatorActivity.this,
                                R.string.authorization_failed, Toast.LENGTH_SHORT);
                    }
                    failure.show();

                	finish();
                	return true;
				} catch (b_2 e) {
                    Toast.makeText(OAuth2AuthenticatorActivity.this,
							R.string.authorization_failed,
							Toast.LENGTH_SHORT).show();
                	finish();
                	url = null;
				}


                // The token fetch starts only when c(url) leaves url null. A non-null URL is
                // loaded as a page.
                if (url == null) {
                	showDialog(928);
                	new TokenFetchTask().execute(oauthClient);
                	return true;
                }
            }
            
            view.loadUrl(url);
            return true;
        }
    }

    
    private class TokenFetchTask extends AsyncTask<e_2, Void, e_2> {

		@Override
		protected e_2 doInBackground(e_2... params) {
			try {
				// Errors are only printed. The client is returned either way, and onPostExecute
				// then reads its tokens.
				params[0].d();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (b_2 e) {
				e.printStackTrace();
			} catch (a_2 e) {
				e.printStackTrace();
			}
			return (params[0]);
		}
		
		@Override
		protected void onPostExecute(e_2 result) {
			if (cancelled)
			{
				finish();
				return;
			}
			
			try {
				setAuthenticationResult(null, 
						new OAuth2Secret(OAuth2AuthenticatorActivity.this, result.c(), null, null),
						new OAuth2AuthToken(OAuth2AuthenticatorActivity.this, result.d(), result.e(), null, null));
				finish();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (b_2 e) {
				e.printStackTrace();
			} catch (a_2 e) {
				e.printStackTrace();
			}
			
			// Reached on every path except cancellation, which finishes and returns earlier.
			removeDialog(928);
		}
    }
}
