/*
 * Runs an OAuth2 login in a full-screen WebView and uses the result to set up a CardDAV contacts
 * account. The WebView client watches for pages under the OAuth2 client's redirect prefix and
 * hands each one to the client. When the client returns no further URL, a background thread gets
 * the tokens, builds a stored secret and discovers address books. One book is verified directly;
 * several are first offered in a selection activity. Verification runs on another thread, may ask
 * for an account name, and ends in finishLogin, which stores the account, its sync settings and
 * the address book. Worker threads reach the UI only through posts to the handler. The secret, the
 * found books, the options and the trusted certificate survive activity recreation through the
 * saved-instance bundle.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.WebViewProxy;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;
import org.dmfs.sync2.PeriodicSyncHelper;
import org.dmfs.tools.CertificateCodec;

/**
 * Authenticator activity that verifies the URL given by the user.
 * 
 */
public class OAuthAuthenticatorActivity extends android.accounts.AccountAuthenticatorActivity
{

	/**
	 * Sends every link the WebView would follow back through loadUrl, except OAuth2 redirects,
	 * which are consumed by the client.
	 */
	private class AuthWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only URLs beginning with the redirect prefix carry an OAuth2 response; any other URL
			// is loaded as is at the end.
			if (url.startsWith(redirectUrlPrefix))
			{
				try
				{
					// nextUrl consumes the redirect and returns either another page to load or
					// null once the authorization step in the browser is complete.
					url = oauth2.nextUrl(url);
				}
				catch (OAuth2ErrorException e)
				{
					Toast toast;
					if (e.getError() != null)
					{
						// Underscores in the error code become spaces for display, so
						// "access_denied" is shown as "access denied".
						toast = Toast.makeText(OAuthAuthenticatorActivity.this, getString(R.string.authorization_failed_with_error, e.getError().replace("_", " ")),
							Toast.LENGTH_SHORT);
					}
					else
					{
						toast = Toast.makeText(OAuthAuthenticatorActivity.this, R.string.authorization_failed, Toast.LENGTH_SHORT);
					}
					toast.show();
					// Any authorization error closes the activity without setting a result, and
					// returning true keeps the WebView from loading the redirect URL.
					finish();
					return true;
				}
				catch (OAuth2ProtocolException e)
				{
					Toast.makeText(OAuthAuthenticatorActivity.this, R.string.authorization_failed, Toast.LENGTH_SHORT).show();
					finish();
					return true;
				}
				// The local url parameter shadows the field, so discovery starts from the
				// activity's CardDAV url (from the intent or saved state), not from the redirect.
				if (url == null)
				{
					discoverAddressBooks(OAuthAuthenticatorActivity.this.url);
					// The wait dialog goes up after the thread has started; cancelling it
					// interrupts that thread through workerThread.
					showDialog(DIALOG_WAIT);
					return true;
				}
			}

			// When nextUrl returned another page, that page is loaded here in place of the
			// redirect.
			view.loadUrl(url);
			return true;
		}
	}

	private static final String TAG = "org.dmfs.carddav.authenticator.AuthenticatorActivity";

	/**
	 * The only view of the activity, created in onCreate and reused for restarting the flow after
	 * a cancelled selection.
	 */
	private WebView webView;
	/**
	 * Set from the OAuth2 client in onCreate before the first page loads, so every redirect check
	 * has a prefix to compare against.
	 */
	private String redirectUrlPrefix;

	/**
	 * Only restored and saved with the instance state; it is re-initialized with this context
	 * after unparcelling.
	 */
	private AuthToken authToken;
	/**
	 * The most recent background thread; the wait dialog's cancel listener interrupts it.
	 */
	private Thread workerThread = null;
	/**
	 * Created on the UI thread with the activity, so runnables posted from worker threads run on
	 * that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Starts as the discovery URL from the intent and is replaced by the chosen address book URL
	 * before verification.
	 */
	private String url;
	/**
	 * Null in the starting intent marks a new account; it is later filled from the chosen address
	 * book, the server display name or the name dialog.
	 */
	private String accountName;
	/**
	 * Chooses what the SSL warning's accept button retries: 2 repeats discovery, any other value
	 * repeats verification.
	 */
	private int retryMode = 2;
	/**
	 * Derived from the server's reported privileges during verification of a new account, and
	 * saved as the "RO" user data together with wizardReadOnly.
	 */
	private boolean readOnly;
	private boolean wizardReadOnly;
	/**
	 * Parsed from the "auth" entry of the defaults bundle; it selects the OAuth2 client, and its
	 * string form picks the secret store and is saved as the authtoken type.
	 */
	private Uri authUri;
	/**
	 * Built from the refresh token during discovery; its string form becomes the account password
	 * in finishLogin.
	 */
	private StoredSecret secret;
	/**
	 * Holds the proxy settings from the intent and is extended with the account's user data in
	 * finishLogin.
	 */
	private Bundle options;

	/**
	 * list of urls for the address books in addressBooks
	 */
	private ArrayList<String> addressBookUrls = new ArrayList<String>();

	/**
	 * Path of each address book URL, kept at the same index as addressBookUrls so the list shown
	 * matches the URL picked.
	 */
	private ArrayList<String> addressBookSummaries = new ArrayList<String>();
	/**
	 * found address books - key is url - value is name
	 */
	private Bundle addressBooks;

	/**
	 * True when the intent carried no account name; it decides between creating a new account and
	 * only replacing an existing one's password.
	 */
	private boolean isNewAccount;  
	/**
	 * Certificate shown in the SSL warning dialog; accepting the warning copies it into
	 * trustedCertificate.
	 */
	private X509Certificate sslCertificate;

	/*
	 * Certificate explicitly trusted by the user.
	 */
	private X509Certificate trustedCertificate = null;
	private AccountManager accountManager;

	/**
	 * Ids passed to showDialog; the error ids 2, 3, 4 and 6 get their messages from
	 * getDialogMessageId, while the wait and SSL dialogs build their own.
	 */
	private static final int DIALOG_WAIT = 1;
	private static final int DIALOG_SSL_WARNING = 5;
	private static final int DIALOG_NETWORK_ERROR = 2;
	private static final int DIALOG_LOGIN_ERROR = 3;
	private static final int DIALOG_CARDDAV_ERROR = 4;
	private static final int DIALOG_INVALID_ADDRESS = 6;

	private static final Pattern ipAddressPattern =
		Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");
	
	/**
	 * Created in onCreate from authUri and used by both the UI thread (next URLs) and the
	 * discovery thread (token exchange).
	 */
	private OAuth2Client oauth2;

	/**
	 * Builds the SSL warning text as subject common name, issuer common name and SHA-1
	 * fingerprint, each after its label and separated by blank lines; a null certificate gives "".
	 */
	private String describeCertificate(X509Certificate cert)
	{
		if (cert != null)
		{
			return getString(R.string.ssl_subject) + extractCommonName(cert.getSubjectX500Principal()) + "\n\n"
				+ getString(R.string.ssl_issuer) + extractCommonName(cert.getIssuerX500Principal()) + "\n\n"
				+ getString(R.string.ssl_sha1_fingerprint) + getFingerprint(cert);

		}
		return "";
	}

	/**
	 * Splits the principal's name on commas and joins every CN value found, so
	 * "CN=host.example,O=Org" gives "host.example" and a name with no CN gives "".
	 */
	private String extractCommonName(X500Principal x500Principal)
	{
		String result = "";
		for (String part : x500Principal.getName().split(","))
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				result += part.substring(3);
			}
		}
		return result;
	}

	/**
	 * Exact, case-sensitive match on the name among accounts of the given type.
	 */
	private boolean accountExists(String accountName, String accountType)
	{
		for (Account account : accountManager.getAccountsByType(accountType))
		{
			if (account.name.equals(accountName))
				return true;
		}
		return false;
	}

	/**
	 * Hashes the DER encoding with SHA-1 and renders it as hex with ":" as the separator; any
	 * failure leaves the result as "".
	 */
	private String getFingerprint(X509Certificate cert)
	{
		String fingerprint = "";
		try
		{
			fingerprint = CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception ex)
		{

		}
		return fingerprint;
	}

	/**
	 * Maps an error dialog id to its message resource; any other id gives 0.
	 */
	private int getDialogMessageId(int code)
	{
		switch (code)
		{
			case DIALOG_LOGIN_ERROR:
				return R.string.dlg_login_error;
			case DIALOG_NETWORK_ERROR:
				return R.string.dlg_network_error;
			case DIALOG_CARDDAV_ERROR:
				return R.string.dlg_carddav_error;
			case DIALOG_INVALID_ADDRESS:
				return R.string.dlg_invalid_address;
			default:
				return 0;
		}
	}

	/**
	 * Runs on the UI thread after verification succeeds. It either asks for an account name
	 * (request code 1) or, in auto-name mode, finishes directly unless an account with that name
	 * already exists.
	 */
	private void onLoginSucceeded()
	{

		removeDialog(DIALOG_WAIT);
		Log2.info(TAG, "login succeded");

		String defaultAccountName = getString(R.string.auto_account_name);

		// parseBoolean is true only for "true" in any case, so every other value of the resource
		// asks the user for a name.
		if (!Boolean.parseBoolean(defaultAccountName))
		{
			// open activity to choose an account name
			Intent intent = new Intent(this.getBaseContext(), GetAccountNameActivity.class);
			// GetAccountNameActivity returns "aname" and "rw", which onActivityResult reads in
			// request code 1.
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", getString(R.string.account_type));
			intent.putExtra("rw", readOnly);
			intent.putExtra("romessage", readOnly);

			startActivityForResult(intent, 1);
		}
		else
		{
			if (!accountExists(accountName, getString(R.string.account_type)))
			{
				this.finishLogin();
			}
			else
			{
				Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Replaces the wait dialog with the network error dialog; any exception while doing so is
	 * ignored.
	 */
	private void showNetworkErrorDialog()
	{
		try
		{
			removeDialog(DIALOG_WAIT);
			showDialog(DIALOG_NETWORK_ERROR);
		}
		catch (Exception ex)
		{}
	}

	private void showCardDavErrorDialog()
	{
		try
		{
			removeDialog(DIALOG_WAIT);
			showDialog(DIALOG_CARDDAV_ERROR);
		}
		catch (Exception ex)
		{}
	}

	/**
	 * A new account shows the login error. An existing account still goes on to finishLogin, which
	 * then only stores the new secret as its password.
	 */
	private void handleUnauthorized()
	{
		try
		{
			removeDialog(DIALOG_WAIT);
			Log2.info(TAG, "unauthorized");
			if (this.isNewAccount)
			{
				showDialog(DIALOG_LOGIN_ERROR);
			}
			else
			{
				finishLogin();
			}
		}
		catch (Exception ex)
		{}
	}


	/**
	 * Let the user choose an adress book from the list addressBooks
	 */
	private void chooseAddressBook()
	{
		// Callers only get here with addressBooks non-empty: discovery posts this method only when
		// it found books, and onActivityResult checks size > 1.
		if (addressBooks.size() > 1)
		{

			removeDialog(DIALOG_WAIT);
			// open activity to choose an address book
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(R.string.select_addressbook));
			intent.putExtra("back", getString(R.string.back));
			intent.putExtra("next", "");

			intent.putExtra("multiselect", false); // single select
			intent.putExtra("allowmodify", false); // don't allow modification
			intent.putExtra("editcolor", false); // don't allow edit color
			intent.putExtra("showsummary", true); // show summary
			intent.putExtra("showcolors", false); // don't show color chips
			intent.putExtra("minsel", 1);
			ArrayList<String> names = new ArrayList<String>();
			// Cleared first so that coming back from the name dialog and calling this again does
			// not append a second copy of each entry.
			addressBookUrls.clear();
			addressBookSummaries.clear();
			// Names, summaries and URLs are added in the same key order, so the index the
			// selection activity returns maps straight back to a URL.
			for (String key : this.addressBooks.keySet())
			{
				names.add(this.addressBooks.getString(key));
				try
				{
					this.addressBookSummaries.add(new URI(key).getPath());
				}
				catch (URISyntaxException e)
				{
					// fall back to the full URI
					this.addressBookSummaries.add(key);
				}
				addressBookUrls.add(key);
			}

			intent.putStringArrayListExtra("names", names);
			intent.putStringArrayListExtra("summaries", addressBookSummaries);
			startActivityForResult(intent, 2);
		}
		else
		{
			// With exactly one book its URL becomes the address to verify and its name the account
			// name. The wait dialog from discovery stays up during verification.
			this.url = this.addressBooks.keySet().toArray(new String[1])[0];
			accountName = this.addressBooks.getString(url);
			verifyCardDavUrl(this.url);
		}
	}

	/**
	 * Copies the discovered URL-to-name map into a Bundle so it can be saved with the instance
	 * state; a null map stays null.
	 */
	private Bundle toBundle(Map<String, String> map)
	{
		if (map == null)
			return null;

		Bundle bundle = new Bundle();
		for (String key : map.keySet())
		{
			bundle.putString(key, map.get(key));
		}
		return bundle;
	}

	/**
	 * Hide progress dialog if shown.
	 */
	private void dismissProgressDialog()
	{
		try
		{
			removeDialog(DIALOG_WAIT);
			switch (retryMode)
			{
				case 0:
					break;

				case 1:
					break;

				case 2:
					break;
			}
		}
		catch (Exception ex)
		{}
	}

	/**
	 * For a new account it creates the account with the secret as password, writes its settings
	 * and schedules a daily sync; an existing account only gets the new password. Both paths then
	 * enable sync on the app's address book authority, record the address book, return the result
	 * and open the next-steps screen.
	 */
	protected void finishLogin()
	{
		Log2.info(TAG, "finishLogin()");

		final String accountType = getString(R.string.account_type);
		String authority = getString(R.string.addressbook_authority);
		final Account account = new Account(accountName, accountType);

		Log2.info(TAG, "account created");

		if (this.isNewAccount)
		{
			// set contacts sync for this account
			ContentValues values = new ContentValues();
			values.put(Settings.ACCOUNT_NAME, accountName);
			values.put(Settings.ACCOUNT_TYPE, accountType);
			values.put(Settings.UNGROUPED_VISIBLE, 1);
			values.put(Settings.SHOULD_SYNC, 1);
			// Adds a Settings row for the account so its ungrouped contacts are visible and marked
			// for sync.
			getContentResolver().insert(Settings.CONTENT_URI, values);

			// This is the field's own bundle, so the values put below are also kept by
			// onSaveInstanceState.
			Bundle options = this.options;
			options.putString("URL", url);
			options.putString("address_book_url", url);
			options.putString("USER", "");
			// Read-only when the server lacked write privileges or the wizard resource forces it.
			options.putString("RO", Boolean.toString(readOnly || wizardReadOnly));
			// 86400000 ms is 24 hours, the same interval passed to addPeriodicSync below.
			options.putString("SYNCINTERVAL", "86400000");
			options.putString("sync_im", "true");
			options.putString("sync_relations", "true");
			options.putString("socket_timeout", getString(R.string.default_socket_timeout));
			options.putString("sync_phonetic_names", "true");
			// Stores the full auth URI string, the same key used to pick the SecretStore during
			// discovery.
			options.putString("authtoken_type", authUri.toString());
			if (trustedCertificate != null)
				options.putString("CERT", CertificateCodec.encode(trustedCertificate));
			options.putString("USER", "");
			options.putString("group_type",
				getString(R.string.group_type_default_value));
			options.putString("PREEMPTIVEAUTH", "true");
			// add account
			Log2.info(TAG, "add account");
			options.putString("PERIODICSYNC", "true");

			accountManager.addAccountExplicitly(account, secret.toString(), options);
			// The same values are then written one by one as user data, together with the two
			// proxy entries taken from options.
			accountManager.setUserData(account, "URL", url);
			accountManager.setUserData(account, "USER", "");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly
				|| wizardReadOnly));
			accountManager.setUserData(account, "SYNCINTERVAL",
				"86400000");
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout",
				getString(R.string.default_socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "authtoken_type", authUri.toString());
			if (trustedCertificate != null)
				accountManager.setUserData(account, "CERT",
					CertificateCodec.encode(trustedCertificate));
			accountManager.setUserData(account, "USER", "");
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");

			// add account
			Log2.info(TAG, "add account");
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "proxy_type", this.options.getString("proxy_type"));
			accountManager.setUserData(account, "http_proxy_host", this.options.getString("http_proxy_host"));
			
			accountManager.setPassword(account, secret.toString());
			// Schedules the 24-hour periodic sync with empty extras.
			PeriodicSyncHelper.addPeriodicSync(account, 86400000L,
				Bundle.EMPTY);

		}
		else
		{
			accountManager.setPassword(account, secret.toString());

		}
		// Sync runs through the app's own address book authority, and the platform contacts
		// authority is set as not syncable for this account.
		ContentResolver.setSyncAutomatically(account, authority, true);
		ContentResolver.setIsSyncable(account, authority, 1);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);

		Log2.info(TAG, "set sync auto");

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

		ContactsManager cm = new ContactsManager(this, account);
		cm.insertAddressBook(url, accountName, true, true);

		// Hands the account name and type back to the AccountManager caller that started this
		// authenticator.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		Log2.info(TAG, "finish");
		Toast.makeText(this, R.string.account_created, Toast.LENGTH_LONG).show();

		NextStepsActivity.launch(this, getString(R.string.next_steps_congrats),
			getString(R.string.next_steps_message, getString(R.string.app_name),
				AuthenticatorActivity.buildAccountNamesText(this, account)), account);

		finish();
	}

	/**
	 * Verify principal url.
	 */
	public void verifyCardDavUrl(final String url)
	{
		workerThread = new Thread()
		{
			@Override
			public void run()
			{
				CardDavSyncClient davClient = new CardDavSyncClient(url);
				davClient.setProxy(AuthenticatorActivity.createProxyHost(OAuthAuthenticatorActivity.this, options));
				if (trustedCertificate != null)
				{
					davClient.addTrustedCertificate(trustedCertificate);
				}

				String userAgent = getString(R.string.default_user_agent);
				if (!TextUtils.isEmpty(userAgent))
				{
					davClient
						.setUserAgent(userAgent, new UserAgentInfo(OAuthAuthenticatorActivity.this));
				}

				try
				{

					davClient.setAuthScheme(null, true);
					if (davClient.throttleRequests() && checkWizardHeader(davClient))
					{
						if (isNewAccount)
						{
							// A name already taken from the chosen address book is kept. Otherwise
							// the server's display name is used, trimmed, and the default name
							// resource serves when the server reports none.
							if (accountName == null)
							{
								accountName =
									davClient.getDisplayName();

								accountName =
									accountName != null ? accountName.trim() : getString(R.string.default_account_name);
							}

							// True only with access control supported, "read" reported and none of
							// "write-content", "write", "write-acl" or "all"; reporting {read}
							// gives true, while {read, write} gives false.
							readOnly =
								davClient.supportsAccessControl() && davClient.hasServerFeature("read")
									&& !(davClient.hasServerFeature("write-content")
									|| davClient.hasServerFeature("write")
									|| davClient.hasServerFeature("write-acl")
									|| davClient.hasServerFeature("all"));

						}
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								onLoginSucceeded();
							}
						});
					}
					else
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showCardDavErrorDialog();
							}
						});

					}
				}
				catch (ClientProtocolException ex)
				{
					Log2.info(TAG, ex.toString());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});

				}
				catch (DavWrappedException ex)
				{
					// A wrapped DAV exception is handled as an authorization failure, not as a
					// network error.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							handleUnauthorized();
						}
					});

				}
				catch (SSLException ex)
				{
					Log2.info(TAG, ex.toString());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
				catch (Exception ex)
				{
					// Any other failure, including IO and runtime errors, ends in the network
					// error dialog.
					Log2.info(TAG, ex.toString());
					ex.printStackTrace();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
			}
		};
		workerThread.start();

	}

	/**
	 * An empty wizard_check_header resource accepts any server. Otherwise the header must be
	 * present, and it is checked a second time after another throttleRequests if the first lookup
	 * returns null.
	 */
	public boolean checkWizardHeader(CardDavSyncClient davClient) throws IOException, DavWrappedException, DavException
	{
		String wizardCheckHeader = getString(R.string.wizard_check_header);
		if (TextUtils.isEmpty(wizardCheckHeader))
		{
			return true;
		}
		else
		{
			return davClient.getHeaderValue(wizardCheckHeader) != null
				|| (davClient.throttleRequests() && davClient.getHeaderValue(wizardCheckHeader) != null);
		}
	}

	/**
	 * Discovers user's address books.
	 * 
	 */
	public void discoverAddressBooks(final String url)
	{
		// Runs in this order on a worker thread: exchange the OAuth2 code for tokens, wrap the
		// refresh token in a secret, get server settings for that secret, and install them as
		// interceptor and auth scheme. Then check the wizard header and discover books. The secret
		// must exist before finishLogin stores it.
		workerThread = new Thread()
		{
			@Override
			public void run()
			{
				CardDavSyncClient davClient = new CardDavSyncClient(url);
				oauth2.setProxy(AuthenticatorActivity.createProxyHost(OAuthAuthenticatorActivity.this, options));
				davClient.setProxy(AuthenticatorActivity.createProxyHost(OAuthAuthenticatorActivity.this, options));
				if (trustedCertificate != null)
				{
					davClient.addTrustedCertificate(trustedCertificate);
				}

				String userAgent = getString(R.string.default_user_agent);
				if (!TextUtils.isEmpty(userAgent))
				{
					davClient
						.setUserAgent(userAgent, new UserAgentInfo(OAuthAuthenticatorActivity.this));
				}
				try
				{
					oauth2.getAccessToken();
					// The secret field is written on this thread and read later on the UI thread,
					// after the handler post.
					secret = new OAuth2Secret(OAuthAuthenticatorActivity.this, oauth2.getRefreshToken(), authUri.getSchemeSpecificPart(), null);
					ServerSettings settings = SecretStore.forType(OAuthAuthenticatorActivity.this, authUri.toString()).getSecretProvider(
						OAuthAuthenticatorActivity.this, secret).getServerSettings(OAuthAuthenticatorActivity.this);
					davClient.addRequestInterceptor(settings);
					davClient.setAuthScheme(settings.getAuthScheme(), true);
					if (!checkWizardHeader(davClient))
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								dismissProgressDialog();
							}
						});
					}
					else
					{
						addressBooks = toBundle(davClient.discoverAddressBooks(URI.create(url).getRawPath()));
						if (addressBooks != null)
						{
							for (String name : addressBooks.keySet())
							{
								Log2.verbose(TAG, "found ab at " + name + " name: " + addressBooks.get(name));
							}
						}
						else
						{
							Log2.verbose(TAG, "no addressbooks found!");
						}
						// When nothing is found, only the wait dialog is removed; no error dialog
						// is shown.
						if (addressBooks == null || addressBooks.size() <= 0)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									dismissProgressDialog();

								}
							});
						}
						else
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									chooseAddressBook();
								}
							});
						}
					}

				}
				catch (ClientProtocolException ex)
				{
					Log2.info(TAG, ex.toString());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
				catch (DavWrappedException ex)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							handleUnauthorized();
						}
					});
				}
				catch (SSLException ex)
				{
					Log2.info(TAG, ex.toString());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
				catch (Exception ex)
				{
					Log2.info(TAG, ex.toString());
					ex.printStackTrace();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
			}
		};
		workerThread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 1:
				// choose account name
				if (resultCode != RESULT_OK)
				{
					// Cancelling the name dialog returns to the address book list when there was a
					// choice. Otherwise it restarts the OAuth2 flow at the first authorization
					// page, which nextUrl(null) returns as it does in onCreate.
					if (this.addressBooks != null && this.addressBooks.size() > 1)
					{
						// choose addressbook
						chooseAddressBook();
					}
					else
					{

						String authUrl = null;
						try
						{
							authUrl = oauth2.nextUrl(null);
						}
						catch (OAuth2ErrorException e)
						{
							e.printStackTrace();
						}
						catch (OAuth2ProtocolException e)
						{
							e.printStackTrace();
						}
						webView.loadUrl(authUrl);
						webView.setWebViewClient(new AuthWebViewClient());
					}
				}
				else
				{
					// finish the login
					this.accountName = intent.getStringExtra("aname");
					// The name dialog can only switch read-only on here; an earlier true value is
					// never cleared.
					this.readOnly = this.readOnly || intent.getBooleanExtra("rw", false);
					finishLogin();
				}

				break;
			case 2:
				// address book selection returned
				if (resultCode == RESULT_OK)
				{
					// "key" is an index into addressBookUrls, filled in the same order as the
					// names shown; -1 (absent) does nothing.
					int favorite = intent.getIntExtra("key", -1);
					if (favorite >= 0)
					{
						url = addressBookUrls.get(favorite);
						accountName = addressBooks.getString(url);
						// The wait dialog is shown again because chooseAddressBook removed it
						// before opening the list.
						showDialog(DIALOG_WAIT);
						verifyCardDavUrl(url);
					}
				}
				else
				{
					// Cancelling the selection restarts the OAuth2 flow in the WebView from its
					// first page.
					String authUrl = null;
					try
					{
						authUrl = oauth2.nextUrl(null);
					}
					catch (OAuth2ErrorException e)
					{
						e.printStackTrace();
					}
					catch (OAuth2ProtocolException e)
					{
						e.printStackTrace();
					}
					webView.loadUrl(authUrl);
					webView.setWebViewClient(new AuthWebViewClient());
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.accountManager = AccountManager.get(this);
		Intent intent = getIntent();
		// The "url" extra is the starting point for discovery; the "account" extra, when present,
		// marks an existing account.
		this.url = intent.getStringExtra("url");
		this.accountName = intent.getStringExtra("account");
		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String title = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(title))
			{
				this.setTitle(getString(R.string.login_title_generic, title));
			}
		}

		this.isNewAccount = this.accountName == null;

		// The "auth" entry of the defaults bundle chooses the OAuth2 client class and, later, the
		// secret store.
		authUri = Uri.parse(defaults.getString("auth"));
		CookieSyncManager.createInstance(this);
		// Cookies are cleared, so the provider's login page does not reuse an earlier WebView
		// session.
		CookieManager.getInstance().removeAllCookie();

		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);

		try
		{
			// createClient instantiates the client class by reflection, which is why these
			// reflection exceptions are caught.
			oauth2 = new OAuth2(this, authUri).createClient();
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
		// The redirect prefix is read and prepare is called before the first nextUrl call.
		redirectUrlPrefix = oauth2.getRedirectUrl();
		oauth2.prepare();
		String url = null;
		try
		{
			url = oauth2.nextUrl(null);
		}
		catch (OAuth2ErrorException e)
		{
			e.printStackTrace();
		}
		catch (OAuth2ProtocolException e)
		{

			e.printStackTrace();
		}
		
		// An optional encoded certificate resource; if decoding fails it is logged and the
		// activity carries on without a trusted certificate.
		String trustedCert = getString(R.string.trusted_cert);

		if (!TextUtils.isEmpty(trustedCert))
		{
			try
			{
				this.trustedCertificate = CertificateCodec.decode(trustedCert);
			}
			catch (Exception ex)
			{
				Log2.error(TAG, "could not decode certificate");
			}
		}
		
		// Restores the state written by onSaveInstanceState under the same keys; the parcelled
		// secret and token need initialize(this) before use.
		if (savedInstanceState != null)
		{
			addressBookUrls = savedInstanceState.getStringArrayList("_urls");
			addressBookSummaries = savedInstanceState.getStringArrayList("_descriptions");

			accountName = savedInstanceState.getString("_accountname");
			authToken = (AuthToken) savedInstanceState.getParcelable("_authtoken");

			if (authToken != null)
			{
				authToken.initialize(this);
			}
			secret = (StoredSecret) savedInstanceState.getParcelable("_secret");
			if (secret != null)
			{
				secret.initialize(this);
			}
			this.url = savedInstanceState.getString("murl");
			readOnly = savedInstanceState.getBoolean("_ro");
			wizardReadOnly = savedInstanceState.getBoolean("_wro");
			addressBooks = savedInstanceState.getBundle("_addressbooks");
			options = savedInstanceState.getBundle("_options");
			trustedCertificate = CertificateCodec.decode(savedInstanceState.getString("_cert"));

		}
		else
		{

			// A fresh start uses the system proxy, unless the intent carries a non-empty
			// "http_proxy", which switches to that custom host.
			options = new Bundle();
			options.putString("http_proxy_host", null);
			options.putString("proxy_type", "system_http_proxy");
			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxyHost = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(proxyHost))
				{
					options.putString("http_proxy_host", proxyHost);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}

			// Read only on a fresh start; after recreation the saved value is used.
			wizardReadOnly = "true".equals(getString(R.string.wizard_account_read_only));
		}

		Log2.verbose(TAG, "proxy: " + AuthenticatorActivity.createProxyHost(this, options));
		WebViewProxy.setProxy(this, webView, AuthenticatorActivity.createProxyHost(this, options));
		webView.setWebViewClient(new AuthWebViewClient());
		// The local url is the first authorization page from nextUrl(null), not the CardDAV url
		// field.
		webView.loadUrl(url);
		WebViewProxy.setProxy(this, webView, AuthenticatorActivity.createProxyHost(this, options));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_WAIT:
				// Cancelling the wait dialog interrupts the worker and closes the activity, but
				// only once a worker thread exists.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.dlg_wait_for_verification));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (workerThread != null)
						{
							workerThread.interrupt();
							finish();
						}
					}
				});
				break;

			case DIALOG_LOGIN_ERROR:
			case DIALOG_INVALID_ADDRESS:
			case DIALOG_NETWORK_ERROR:
			case DIALOG_CARDDAV_ERROR:
				dialog =
					new AlertDialog.Builder(this).setTitle(getString(R.string.dlg_error)).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getDialogMessageId(id))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// do nothing
							}
						}).create();
				break;

			case DIALOG_SSL_WARNING:
				String certificateMessage;
				if (this.sslCertificate != null)
					certificateMessage = describeCertificate(this.sslCertificate);
				else
					certificateMessage = "Could not retrieve certificate.";

				dialog =
					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.dlg_warning))
						.setMessage(getString(R.string.dlg_ssl_error) + certificateMessage)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								removeDialog(DIALOG_SSL_WARNING);
								showDialog(DIALOG_WAIT);
								// Accepting the warning trusts the shown certificate for the
								// retry, which then either repeats discovery or, with the name
								// cleared so the server's name is used again, repeats
								// verification.
								trustedCertificate = sslCertificate;
								if (retryMode == 2)
								{
									discoverAddressBooks(url);
								}
								else
								{
									accountName = null;
									verifyCardDavUrl(url);
								}
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						}).create();
				break;
			default:
				dialog = null;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_LOGIN_ERROR:
			case DIALOG_INVALID_ADDRESS:
			case DIALOG_NETWORK_ERROR:
			case DIALOG_CARDDAV_ERROR:
				// Error messages may contain links; these are made clickable, and the case falls
				// through to default so the superclass prepares the dialog as well.
				TextView view = (TextView) dialog.findViewById(android.R.id.message);
				if (view != null)
				{
					view.setMovementMethod(LinkMovementMethod.getInstance());
					view.setLinksClickable(true);
				}
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here must match those read back in onCreate; the certificate is saved
		// only when one is trusted.
		outState.putStringArrayList("_urls", addressBookUrls);
		outState.putStringArrayList("_descriptions", addressBookSummaries);
		outState.putString("murl", url);
		outState.putString("_accountname", accountName);

		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);

		outState.putBoolean("_ro", readOnly);
		outState.putBoolean("_wro", wizardReadOnly);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putBundle("_options", this.options);
		if (this.trustedCertificate != null)
		{
			outState.putString("_cert", CertificateCodec.encode(this.trustedCertificate));
		}
	}

}
