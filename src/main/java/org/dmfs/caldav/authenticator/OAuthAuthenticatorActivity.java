/*
 * Runs an OAuth2 sign-in inside a WebView, discovers the CalDAV calendars reachable with the
 * resulting tokens, and creates or updates an Android account with the calendars and task lists
 * the user picks. onCreate builds the OAuth2 client from the intent's data URI and loads its first
 * URL. AuthWebViewClient feeds every redirect back to the client until the client reports
 * completion, then startDiscovery runs on a background thread and posts its outcome to the UI
 * thread. The outcome is either an error dialog or the calendar picker (request 2), followed by
 * onLoginSucceeded, an optional name screen (request 1) and finishLogin4, which writes the
 * account, calendars, task lists and sync schedule. The parallel lists names, urls, summaries and
 * colors, the selection keys, the options bundle, the token and the secret are shared across these
 * steps and survive recreation through the saved instance state.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.WebViewProxy;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.info.InfoBuilder;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.AbstractCalendarResource.ComponentType;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;
import org.dmfs.sync2.PeriodicSyncHelper;
import org.dmfs.tasks.TaskListStore;
import org.dmfs.tools.CertificateCodec;


public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{
	/**
	 * Tag passed to every Log2 call in this class.
	 */
	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	private static final Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");
	/**
	 * Matches a whole collection URL that begins with "mailto:"; group 1 is the remainder, which
	 * discovery URL-decodes into the account name.
	 */
	private static final Pattern mailtoPattern = Pattern.compile("mailto:(.*)");


	private AccountManager accountManager;
	private String url;
	/**
	 * Stays null until the first discovery starts; the pre-11 redirect hook uses it to avoid
	 * starting a second discovery, and the progress dialog's cancel listener interrupts it.
	 */
	private Thread discoveryThread = null;
	/**
	 * Created together with the activity, so Runnables that the discovery thread posts here run on
	 * the UI thread where dialogs and activities may be started.
	 */
	private Handler uiHandler = new Handler();
	private String accountName;
	private String username;
	/**
	 * Stored as the "RO" user data; onActivityResult only ever ORs into it, so once true it stays
	 * true.
	 */
	private boolean readOnly = false;
	/**
	 * True when the intent carries no "accountname" extra; only then does finishLogin4 write the
	 * full user data and insert calendars and task lists.
	 */
	private boolean newAccount;
	/**
	 * Becomes false when the picker reports a changed color or name, which makes finishLogin4
	 * store sync_color_and_name as "false".
	 */
	private boolean updateColorOrName = true;
	/**
	 * String-valued setup settings (user agent flag, preemptive auth, convergence workaround,
	 * proxy) read from the "defaults" extra, the setup options screen or the saved state.
	 */
	private Bundle options;
	/**
	 * Intent data that selects the OAuth2 provider; its string form also serves as the secret
	 * store type and the stored authtoken_type.
	 */
	private Uri dataUri;

	/**
	 * Certificate the user accepted in dialog 5; discovery adds it to the client's trusted set and
	 * finishLogin4 stores it encoded as "CERT".
	 */
	private X509Certificate customCertificate = null;
	/**
	 * Certificate described in dialog 5; when null, the dialog shows a fixed fallback message.
	 */
	private X509Certificate certificate;
	private boolean certificateAccepted = false;

	/**
	 * names, urls, summaries and colors are parallel: entry i of each describes the same listed
	 * calendar, and they are filled together during discovery.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<String> summaries = new ArrayList<String>();
	/**
	 * Indexes into the parallel lists for the calendars selected in the picker; finishLogin4
	 * passes whether a row's index is in here when inserting it.
	 */
	private ArrayList<Integer> keys = new ArrayList<Integer>();
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	/**
	 * First principal URL the server reports during discovery, if any.
	 */
	private String principalUrl = null;

	// OAuth2Stuff
	private OAuth2Client oauth;
	/**
	 * The only content view; it shows the provider's login pages.
	 */
	private WebView webView;
	/**
	 * Any URL starting with this prefix is handed to the OAuth2 client rather than shown to the
	 * user.
	 */
	private String redirectUrlPrefix;
	/**
	 * Every resource the server returned, including those left out of the parallel lists;
	 * finishLogin4 locates each one's row by its URL.
	 */
	private List<AbstractCalendarResource> calendars;
	/**
	 * Built in discovery from the access token, with the expiry set to now plus the client's
	 * expires-in value.
	 */
	private OAuth2AuthToken authToken;
	/**
	 * Wraps the refresh token; its string form becomes the account password.
	 */
	private OAuth2Secret secret;

	/**
	 * Maps an error dialog id to its message text; ids 2, 3, 4 and 6 match the alert cases in
	 * onCreateDialog, and any other id yields null.
	 */
	private String errorMessage(int id)
	{
		switch (id)
		{
		// displayed if the servers rejects our credentials
			case 3:
				return getString(AppResources.StringResources.dlg_login_error);

			// displayed if another network related error occurred.
			case 2:
				return getString(AppResources.StringResources.dlg_network_error);

			// shown if an error on the CalDAV protocol layer occurred.
			case 4:
				return getString(AppResources.StringResources.dlg_caldav_error);

			case 6:
				return getString(AppResources.StringResources.dlg_invalid_address);

			default:
				return null;
		}
	}


	/**
	 * Joins the subject CN, issuer CN and SHA-1 fingerprint, each under its label and separated by
	 * blank lines; a null certificate gives an empty string.
	 */
	private String certificateInfo(X509Certificate cert)
	{
		return cert != null ? getString(AppResources.StringResources.ssl_subject) + commonName(cert.getSubjectX500Principal()) + "\n\n" + getString(AppResources.StringResources.ssl_issuer)
				+ commonName(cert.getIssuerX500Principal()) + "\n\n" + getString(AppResources.StringResources.ssl_sha1_fingerprint) + certificateFingerprint(cert) : "";
	}


	/**
	 * Splits the principal's name on commas and appends the value of every part starting with
	 * "CN=", "cn=" or "Cn="; for example "CN=dav,O=Org" gives "dav", and two CN parts are joined
	 * without a separator.
	 */
	private String commonName(X500Principal principal)
	{
		String result = "";

		for (String part : principal.getName().split(","))
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				result += part.substring(3);
			}
		}

		return result;
	}


	/**
	 * Linear scan of the accounts of the given type using an exact, case-sensitive name
	 * comparison.
	 */
	private boolean accountExists(String name, String type)
	{
		Account[] accounts = accountManager.getAccountsByType(type);
		for (Account account : accounts)
		{
			if (account.name.equals(name))
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Hex SHA-1 digest of the DER encoding with ":" between bytes; any failure while encoding or
	 * hashing leaves the empty string.
	 */
	private String certificateFingerprint(X509Certificate certificate)
	{
		String fingerprint = "";

		try
		{
			fingerprint = CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
			// ignore - just return the empty fingerprint
		}

		return fingerprint;
	}


	/**
	 * Called on the UI thread after the user confirms the calendar selection; the progress dialog
	 * it removes was shown by onActivityResult just before.
	 */
	private void onLoginSucceeded()
	{
		removeDialog(1);
		Log2.info(TAG, "login succeded");

		URI uri = URI.create(url);
		if (username != null && accountName == null)
		{
			if (!username.contains("@"))
			{
				accountName = !TextUtils.isEmpty(getString(AppResources.StringResources.account_name_auto_domain)) ? username + "@"
						+ getString(AppResources.StringResources.account_name_auto_domain) : username + "@" + uri.getHost();
			}
			else
			{
				accountName = username;
			}
		}

		// When auto naming is off, the user edits the proposed name in a separate screen whose
		// result comes back as request 1.
		if (!Boolean.parseBoolean(getString(AppResources.StringResources.auto_account_name)))
		{
			// show screen allowing user to choose an account name
			Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", getString(AppResources.StringResources.account_type));
			intent.putExtra("rw", false);
			intent.putExtra("romessage", readOnly);
			startActivityForResult(intent, 1);
		}
		else
		{
			// With auto naming on, an existing account of the same name and type is never
			// overwritten: a toast is shown and the activity closes without setting a result.
			if (!accountExists(accountName, getString(AppResources.StringResources.account_type)))
			{
				finishLogin4();
			}
			else
			{
				Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}


	/**
	 * Replaces the progress dialog with alert 2; any exception from the dialog calls is swallowed.
	 */
	private void showNetworkError()
	{
		try
		{
			removeDialog(1);
			showDialog(2);
		}
		catch (Exception e)
		{
			// ignore
		}
	}


	/**
	 * For an existing account (an "accountname" extra was given) the flow still continues into
	 * finishLogin4, which updates the password and settings; for a new account alert 3 is shown
	 * instead.
	 */
	private void onUnauthorized()
	{
		try
		{
			removeDialog(1);
			Log2.info(TAG, "unauthorized");

			if (!newAccount)
			{
				finishLogin4();
			}
			else
			{
				showDialog(3);
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}


	/**
	 * Opens the multi-select picker only when at least one calendar was discovered; the result
	 * arrives as request 2.
	 */
	@SuppressWarnings("deprecation")
	private void selectCalendars()
	{
		if (calendars.size() > 0)
		{
			removeDialog(1);
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(AppResources.StringResources.select_calendar));
			intent.putExtra("back", getString(AppResources.StringResources.back));
			// The forward button reads as "finish" when auto naming skips the name screen,
			// otherwise as "next".
			intent.putExtra("next",
					getString(Boolean.parseBoolean(getString(AppResources.StringResources.auto_account_name)) ? AppResources.StringResources.account_name_finish : AppResources.StringResources.next));
			intent.putExtra("multiselect", true);
			intent.putExtra("allowmodify", true);
			intent.putExtra("editcolor", true);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", true);
			// The picker requires at least one selection, so keys is non-empty when it returns
			// RESULT_OK.
			intent.putExtra("minsel", 1);
			intent.putExtra("select_all", Boolean.parseBoolean(getString(AppResources.StringResources.wizard_select_all_calendars)));
			intent.putStringArrayListExtra("names", names);
			intent.putIntegerArrayListExtra("keys", keys);
			intent.putIntegerArrayListExtra("colors", colors);
			intent.putStringArrayListExtra("summaries", summaries);
			startActivityForResult(intent, 2);
		}
	}


	/**
	 * Replaces the progress dialog with the CalDAV error alert 4.
	 */
	private void showCalDavError()
	{
		removeDialog(1);
		showDialog(4);
	}


	/**
	 * Finishes the login procedure by storing parameters in the AccountManager and configuring the synchronization service.
	 */
	@SuppressWarnings("deprecation")
	protected void finishLogin4()
	{
		Log2.info(TAG, "finishLogin()");
		// Provider availability is checked again here; the task authority is looked up only when a
		// tasks provider exists.
		boolean hasTasks = AuthenticatorActivity.isTasksProviderInstalled(this);
		boolean hasCalendar = AuthenticatorActivity.isCalendarSyncAvailable(this);
		String taskAuthority = hasTasks ? AuthenticatorActivity.getTasksAuthority(this) : null;

		Account account = new Account(accountName, getString(AppResources.StringResources.account_type));
		Log2.info(TAG, "account created");
		if (newAccount)
		{
			Bundle userData = new Bundle();
			// prepare userdata
			userData.putString("URL", urls.get(0));
			userData.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0"
					: "");
			// "HOST" keeps the address the flow started from, not a calendar URL.
			userData.putString("HOST", url);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				userData.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				userData.putString("enforce_dtend", "true");
			}

			userData.putString("USER", username);
			userData.putString("VERSION", "1");
			userData.putString("RO", Boolean.toString(readOnly));
			if (customCertificate != null)
			{
				userData.putString("CERT", CertificateCodec.encode(customCertificate));
			}

			userData.putString("USER", username);
			userData.putString("PERIODICSYNC", "true");
			userData.putString("long_term_sync", "true");
			userData.putString("SYNCINTERVAL", getString(AppResources.StringResources.default_sync_interval));
			userData.putString("long_term_sync_interval", getString(AppResources.StringResources.long_term_default_sync_interval));
			userData.putString("SYNCRANGEPAST", getString(AppResources.StringResources.sync_range_past_default));
			userData.putString("SYNCRANGEFUTURE", getString(AppResources.StringResources.sync_range_future_default));
			userData.putString("long_term_sync_range_past", getString(AppResources.StringResources.long_term_sync_range_past_default));
			userData.putString("long_term_sync_range_future", getString(AppResources.StringResources.long_term_sync_range_future_default));
			userData.putString("sync_attendees", getString(AppResources.StringResources.sync_attendees_default));
			// Storing the data URI string lets later token requests find the same OAuth2 provider
			// configuration.
			userData.putString("authtoken_type", dataUri.toString());
			Log2.info(TAG, "add account ");

			// add account
			accountManager.addAccountExplicitly(account, secret.toString(), userData);
			accountManager.setUserData(account, "URL", urls.get(0));
			accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0"
					: "");
			accountManager.setUserData(account, "HOST", url);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}
			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (customCertificate != null)
			{
				String fingerprint = CertificateCodec.encode(customCertificate);
				accountManager.setUserData(account, "CERT", fingerprint);
			}
			accountManager.setUserData(account, "USER", username);
			// PREEMPTIVEAUTH is written as "true" here whatever the preemptive_auth option says,
			// since OAuth requests carry the token up front.
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");

			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "SYNCINTERVAL", getString(AppResources.StringResources.default_sync_interval));
			accountManager.setUserData(account, "long_term_sync_interval", getString(AppResources.StringResources.long_term_default_sync_interval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(AppResources.StringResources.sync_range_past_default));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(AppResources.StringResources.sync_range_future_default));
			accountManager.setUserData(account, "long_term_sync_range_past",
					getString(AppResources.StringResources.long_term_sync_range_past_default));
			accountManager.setUserData(account, "long_term_sync_range_future",
					getString(AppResources.StringResources.long_term_sync_range_future_default));
			accountManager.setUserData(account, "authtoken_type", dataUri.toString());

			// Color and name syncing is turned off when the user edited either in the picker or
			// when the resource default disables it.
			if (!updateColorOrName || !Boolean.parseBoolean(getString(AppResources.StringResources.sync_calendar_colors_and_names_default)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}

			accountManager.setUserData(account, "sync_attendees", getString(AppResources.StringResources.sync_attendees_default));

			CalendarStore calendarStore = new CalendarStore(this, accountName, getString(AppResources.StringResources.account_type));
			TaskListStore taskListStore = hasTasks ? new TaskListStore(this, accountName, getString(AppResources.StringResources.account_type), taskAuthority) : null;

			// add calendars
			for (int index = 0; index < calendars.size(); index++)
			{
				AbstractCalendarResource calendar = calendars.get(index);
				int listIndex = urls.indexOf(calendar.getUri().toString());
				if (hasCalendar && (calendar.supportsComponent(ComponentType.VEVENT) || calendar.supportsComponent(ComponentType.VTIMEZONE)))
				{
					// The row's name and color come from the picker's possibly edited lists,
					// looked up by the resource's URL.
					calendarStore.insertCalendar(names.get(listIndex), calendar.getUri().toString(), colors.get(listIndex).intValue(), keys.contains(listIndex));
				}
				// Resources that report VTIMEZONE are added to both stores when both providers
				// exist.
				if (hasTasks && (calendar.supportsComponent(ComponentType.VTODO) || calendar.supportsComponent(ComponentType.VTIMEZONE)))
				{
					taskListStore.insertList(names.get(listIndex), calendar.getUri().toString(), colors.get(listIndex).intValue(), keys.contains(listIndex));
				}
			}

			// Queued inserts are written only for the stores actually used; taskListStore is null
			// when no tasks provider exists.
			if (hasCalendar)
			{
				calendarStore.flushPendingBatches();
			}

			if (hasTasks)
			{
				taskListStore.commitChanges();
			}

		}
		// update password
		accountManager.setPassword(account, secret.toString());
		// update settings
		accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
		accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));
		// configure content provider
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", hasCalendar);
		ContentResolver.setIsSyncable(account, "com.android.calendar", hasCalendar ? 1 : -1);
		if (hasTasks)
		{
			ContentResolver.setSyncAutomatically(account, taskAuthority, hasTasks);
			ContentResolver.setIsSyncable(account, taskAuthority, hasTasks ? 1 : -1);
		}
		Log2.info(TAG, "set sync auto");
		// propagate result back to the manager

		Intent intent = new Intent();
		// Name and type become the result that setAccountAuthenticatorResult hands back to the
		// AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(AppResources.StringResources.account_type));

		// enable automatic syncing
		Bundle extras = new Bundle();
		PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(AppResources.StringResources.default_sync_interval)), extras);
		if (hasCalendar)
		{
			extras.putString("sync_window", "long_term");
			PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(AppResources.StringResources.long_term_default_sync_interval)), extras, "com.android.calendar");
		}

		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		Toast.makeText(this, getString(AppResources.StringResources.account_created), Toast.LENGTH_LONG).show();
		Log2.info(TAG, "finish");
		// Shows the next-steps screen with a message built from the app name and the account's
		// names text before this activity closes.
		NextStepsActivity.launch(
				this,
				getString(AppResources.StringResources.next_steps_congrats),
				getString(AppResources.StringResources.next_steps_message, getString(AppResources.StringResources.app_name),
						org.dmfs.carddav.authenticator.AuthenticatorActivity.buildAccountNamesText(this, account)), account);
		finish();
	}


	/**
	 * Starts a thread that discovers calendars from the given URL.
	 * 
	 * @param url
	 *            URL used for discovery.
	 */
	public void startDiscovery(final String url)
	{
		discoveryThread = new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					// A failure to open the setup log is only logged; discovery continues without
					// the file.
					Log2.open(OAuthAuthenticatorActivity.this, "1-setup", false);
					Log2.setLogLevel(1);
					Log2.setFileLogLevel(2);

					Log2.info(TAG, "calendar discovery log:");
				}
				catch (IOException e)
				{
					Log2.error(TAG, "couldn't open log file", e);
				}

				// These flags decide which resources are offered in the picker.
				boolean hasTasks = AuthenticatorActivity.isTasksProviderInstalled(OAuthAuthenticatorActivity.this);
				boolean hasCalendar = AuthenticatorActivity.isCalendarSyncAvailable(OAuthAuthenticatorActivity.this);

				// Proxy, user agent and trusted certificate are set before any request is made.
				CalDavClient cdc = new CalDavClient(url);
				// configure http client
				cdc.setProxy(org.dmfs.carddav.authenticator.AuthenticatorActivity.createProxyHost(OAuthAuthenticatorActivity.this, options));

				// The fake_ios_user_agent option swaps the default agent for a fixed string sent
				// without app info.
				if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
				{
					cdc.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
				}
				else
				{
					cdc.setUserAgent(getString(AppResources.StringResources.default_user_agent), new UserAgentInfo(getApplicationContext()));
				}

				if (customCertificate != null)
				{
					cdc.addTrustedCertificate(customCertificate);
				}

				try
				{
					// Both objects are assigned to fields, and onSaveInstanceState preserves them
					// for the later finish step.
					authToken = new OAuth2AuthToken(OAuthAuthenticatorActivity.this, oauth.getAccessToken(), oauth.getExpiresIn() + System.currentTimeMillis(), null, null);
					secret = new OAuth2Secret(OAuthAuthenticatorActivity.this, oauth.getRefreshToken(), dataUri.getSchemeSpecificPart(), null);

					// The server settings come from the secret store keyed by the data URI; they
					// act as a request interceptor and supply the auth scheme, which is used
					// preemptively.
					ServerSettings serverSettings = SecretStore.forType(OAuthAuthenticatorActivity.this, dataUri.toString()).getSecretProvider(
							OAuthAuthenticatorActivity.this, secret).getServerSettings(OAuthAuthenticatorActivity.this);
					cdc.addRequestInterceptor(serverSettings);

					// preemptive authentication
					cdc.setAuthScheme(serverSettings.getAuthScheme(), true);

					// check for specific headers before the discovery begins
					if (!checkWizardHeader(cdc))
					{
						uiHandler.post(new Runnable()
						{
							public void run()
							{
								showCalDavError();
							}
						});
						return;
					}

					// Discovery starts from the raw path of the entered address.
					calendars = cdc.findCalendars(URI.create(url).getRawPath());
					List<String> principalUrls = cdc.getPrincipalUrls();
					if (principalUrls != null && principalUrls.size() > 0)
					{
						principalUrl = principalUrls.get(0);
					}

					if (calendars == null)
					{
						Log2.debug(TAG, "no calendars found!");
					}

					Set<String> collections = cdc.getCollectionUrls();
					if (collections != null)
					{
						// Every matching mailto collection overwrites accountName, so the last one
						// wins; onLoginSucceeded then keeps that name instead of deriving one.
						for (String collection : collections)
						{
							Matcher matcher = mailtoPattern.matcher(collection);
							if (matcher.matches())
							{
								// a mailto: address is used as account name
								accountName = URLDecoder.decode(matcher.group(1));
								Log2.info(TAG, "using accountname " + accountName);
							}
						}
					}

					if (calendars == null || calendars.size() <= 0)
					{
						uiHandler.post(new Runnable()
						{
							public void run()
							{
								showCalDavError();
							}
						});
					}

					else
					{

						// Clearing first keeps a repeated discovery, for example after accepting a
						// certificate, from appending duplicate rows.
						names.clear();
						summaries.clear();
						urls.clear();
						keys.clear();
						colors.clear();

						// start with a random default color
						int color = (int) (Math.random() * AuthenticatorActivity.CALENDAR_COLORS.length);
						for (AbstractCalendarResource calendar : calendars)
						{
							Log2.debug(TAG, "found calendar at " + calendar.getDisplayName() + " name: " + calendar.getUri().toString());
							// add to name list

							if ((calendar.supportsComponent(ComponentType.VTODO) && hasTasks) || (calendar.supportsComponent(ComponentType.VEVENT) && hasCalendar)
									|| calendar.supportsComponent(ComponentType.VTIMEZONE))
							{
								summaries.add(calendar.getUri().getPath());

								urls.add(calendar.getUri().toString());
								names.add(calendar.getDisplayName());
							}
							else
							{
								continue;
							}

							// use the calendar color if present, otherwise assign a default color
							Integer calColor = calendar.getColor();
							if (calColor != null)
							{
								colors.add(calColor);
							}
							else
							{
								colors.add(AuthenticatorActivity.CALENDAR_COLORS[color]);
								calendar.setColor(AuthenticatorActivity.CALENDAR_COLORS[color]);
								color++;
								color %= AuthenticatorActivity.CALENDAR_COLORS.length;
							}
						}

						// summaries gets one entry per listed calendar, so zero means nothing
						// usable was found.
						if (summaries.size() > 0)
						{

							uiHandler.post(new Runnable()
							{

								public void run()
								{
									selectCalendars();
								}
							});

						}
						else
						{
							uiHandler.post(new Runnable()
							{

								public void run()
								{
									showCalDavError();
								}
							});
						}
					}
				}
				catch (ClientProtocolException e)
				{
					Log2.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							showNetworkError();
						}
					});
				}
				catch (DavWrappedException e)
				{
					Log2.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (SecretException e)
				{
					Log2.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (SSLException e)
				{
					Log2.error(TAG, "ssl error", e);

					uiHandler.post(new Runnable()
					{
						public void run()
						{
							showNetworkError();
						}
					});
				}
				catch (OAuth2ErrorException e)
				{
					Log2.debug(TAG, e.getDescription() + "\n" + e.getError() + "\n" + e.getErrorUri() + "\n" + e.getState());
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							showNetworkError();
						}
					});
				}
				catch (Exception e)
				{
					Log2.info(TAG, e.toString());
					e.printStackTrace();
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							showNetworkError();
						}
					});
				}
				finally
				{
					// Runs on every path, including the early return after a failed header check,
					// so the log file is always closed.
					try
					{
						Log2.close();
					}
					catch (IOException e)
					{
						Log2.error(TAG, "couldn't close log file", e);
					}
				}
			};
		};

		discoveryThread.start();

	}


	/**
	 * The header name comes from a resource; an empty resource means no check. A missing header is
	 * fetched once more only when throttleRequests returns true; for example, missing, then
	 * throttled, then present gives true.
	 */
	public boolean checkWizardHeader(CalDavClient cdc) throws IOException, DavWrappedException
	{
		String checkHeader = getString(AppResources.StringResources.wizard_check_header);

		if (TextUtils.isEmpty(checkHeader))
		{
			// no check's necessary
			return true;
		}

		if (cdc.getHeader(checkHeader) == null)
		{
			if (!cdc.throttleRequests() || cdc.getHeader(checkHeader) == null)
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * Request 1 is the name screen, 2 the calendar picker and 3 the setup options; each result
	 * moves the flow forward or back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				accountName = intent.getStringExtra("aname");
				// The "rw" extra defaults to true when absent, which would mark the account
				// read-only.
				readOnly |= intent.getBooleanExtra("rw", true);
				finishLogin4();
			}
			else
			{
				// Cancelling the name screen goes back to the calendar picker.
				selectCalendars();
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				// The picker returns edited names and colors plus the selected indexes; urls and
				// summaries keep their discovery order.
				names = intent.getStringArrayListExtra("names");
				keys = intent.getIntegerArrayListExtra("keys");
				colors = intent.getIntegerArrayListExtra("colors");
				// A reported change in color or name disables later color and name syncing.
				updateColorOrName = !intent.getBooleanExtra("changed_color_or_name", false);
				// The progress dialog shown here is removed again by onLoginSucceeded.
				showDialog(1);
				onLoginSucceeded();
			}
		}
		else if (requestCode == 3)
		{
			if (resultCode == RESULT_OK)
			{
				// New options take effect on the next discovery, which reads proxy and user agent
				// from this bundle.
				options = intent.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountManager = AccountManager.get(this);
		Intent intent = getIntent();

		// url is the address discovery starts from and is stored as "HOST".
		url = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		// No "accountname" extra means a new account is being created.
		newAccount = accountName == null;

		// retrieve uri
		dataUri = intent.getData();

		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			// A provider name in the defaults replaces the generic window title.
			String provider = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(provider))
			{
				setTitle(getString(AppResources.StringResources.login_title_generic, provider));
			}
		}

		// All cookies are removed so the provider's login page starts with no earlier session.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		webView = new WebView(this);
		setContentView(webView);
		// JavaScript is enabled for the provider's login pages.
		webView.getSettings().setJavaScriptEnabled(true);

		try
		{
			// The client class is chosen from the data URI; the reflective failures below are only
			// printed.
			oauth = new OAuth2(this, dataUri).createClient();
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
		// Save redirect uri
		redirectUrlPrefix = oauth.getRedirectUrl();
		oauth.prepare();

		String requestTokenUrl = null;

		try
		{
			// Passing null asks the client for its first URL, which is loaded at the end of
			// onCreate.
			requestTokenUrl = oauth.nextUrl(null);
		}
		catch (OAuth2ErrorException e)
		{
			e.printStackTrace();
		}
		catch (OAuth2ProtocolException e)
		{
			e.printStackTrace();
		}

		webView.setWebViewClient(new AuthWebViewClient());

		// read options from intent or instance state
		if (savedInstanceState == null)
		{
			options = intent.getBundleExtra("defaults");

			if (options == null)
			{
				options = new Bundle();
			}
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(AppResources.StringResources.wizard_preemptive_auth));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				// An "enforce_dtend" default carries over into convergence_workaround when that
				// key itself is missing.
				options.putString("convergence_workaround",
						options.containsKey("enforce_dtend") ? options.getString("enforce_dtend") : getString(AppResources.StringResources.default_convergence_workaround));
			}
			// The proxy is always reset first, then switched to a custom HTTP proxy only for a
			// non-empty "http_proxy" extra.
			options.putString("http_proxy_host", null);
			options.putString("proxy_type", getString(AppResources.StringResources.default_proxy_type));
			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxy = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(proxy))
				{
					options.putString("http_proxy_host", proxy);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}
			// The username is read only on a fresh start; onRestoreInstanceState restores it after
			// recreation.
			username = intent.getStringExtra("username");
		}
		else
		{
			options = savedInstanceState.getBundle("_options");

			if (options == null)
			{
				options = new Bundle();
			}
		}

		Log2.debug(TAG, "proxy: " + org.dmfs.carddav.authenticator.AuthenticatorActivity.createProxyHost(this, options));
		// The proxy is applied to the WebView both before and after the first URL is loaded.
		WebViewProxy.setProxy(this, webView, org.dmfs.carddav.authenticator.AuthenticatorActivity.createProxyHost(this, options));
		webView.setWebViewClient(new AuthWebViewClient());
		webView.loadUrl(requestTokenUrl);
		WebViewProxy.setProxy(this, webView, org.dmfs.carddav.authenticator.AuthenticatorActivity.createProxyHost(this, options));

	}


	/**
	 * Routes OAuth2 redirects to the client: below API 11 through onPageStarted, from API 11 on
	 * through shouldOverrideUrlLoading.
	 */
	private class AuthWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Android 2.x: handle the OAuth redirect here, unless a discovery is already running
			if (Build.VERSION.SDK_INT < 11)
			{
				// While a discovery thread is alive, repeated redirects are ignored and loading
				// continues normally.
				if (url.startsWith(redirectUrlPrefix))
				{
					if (discoveryThread == null || !discoveryThread.isAlive())
					{
						view.stopLoading();

						// Holds the client's next URL to load; null means authorization is
						// complete. It shadows the accountName field.
						String accountName = null;

						try
						{
							accountName = oauth.nextUrl(url);
						}
						catch (OAuth2ErrorException e)
						{
							// Underscores in the error code become spaces, e.g. "access_denied" is
							// shown as "access denied"; without a code a generic text is shown.
							Toast toast = (e.getError() != null) ? Toast
									.makeText(
											OAuthAuthenticatorActivity.this,
											getString(
													AppResources.StringResources.authorization_failed_with_error,
													e.getError().replace("_", " ")), Toast.LENGTH_SHORT) : Toast
									.makeText(OAuthAuthenticatorActivity.this, AppResources.StringResources.authorization_failed, Toast.LENGTH_SHORT);
							toast.show();
							OAuthAuthenticatorActivity.this.finish();
							return;
						}
						catch (OAuth2ProtocolException e)
						{
							Toast toast = Toast.makeText(OAuthAuthenticatorActivity.this, AppResources.StringResources.authorization_failed, Toast.LENGTH_SHORT);
							toast.show();
							OAuthAuthenticatorActivity.this.finish();
							return;
						}

						if (accountName == null)
						{
							// authorization completed, start the calendar discovery
							startDiscovery(OAuthAuthenticatorActivity.this.url);
							showDialog(1);
							return;
						}
						view.loadUrl(accountName);
						return;
					}
				}

			}

			super.onPageStarted(view, url, favicon);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Android 3+: handle the OAuth redirect here
			if (Build.VERSION.SDK_INT >= 11)
			{
				if (url.startsWith(redirectUrlPrefix))
				{
					try
					{
						url = oauth.nextUrl(url);

					}
					catch (OAuth2ErrorException e)
					{
						Toast toast = (e.getError() != null) ? Toast
								.makeText(
										OAuthAuthenticatorActivity.this,
										getString(AppResources.StringResources.authorization_failed_with_error, e.getError().replace("_", " ")),
										Toast.LENGTH_SHORT) : Toast
								.makeText(OAuthAuthenticatorActivity.this, AppResources.StringResources.authorization_failed, Toast.LENGTH_SHORT);
						toast.show();
						OAuthAuthenticatorActivity.this.finish();
						return true;
					}
					catch (OAuth2ProtocolException e)
					{
						Toast toast = Toast.makeText(OAuthAuthenticatorActivity.this, AppResources.StringResources.authorization_failed, Toast.LENGTH_SHORT);
						toast.show();
						OAuthAuthenticatorActivity.this.finish();
						return true;
					}

					// A null next URL ends authorization: discovery starts on the stored address
					// and the progress dialog is shown.
					if (url == null)
					{
						// authorization completed, start the calendar discovery
						startDiscovery(OAuthAuthenticatorActivity.this.url);
						showDialog(1);
						return true;
					}
				}
				view.loadUrl(url);
				return true;
			}
			// Below API 11 the WebView loads the URL itself and onPageStarted handles redirects.
			return false;
		}
	}


	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		// Id 1 is the discovery progress dialog, 2, 3, 4 and 6 are error alerts with messages from
		// errorMessage, and 5 asks whether to trust a certificate.
		switch (id)
		{
		// displayed while discovering the calendars
			case 1:
			{
				ProgressDialog result = new ProgressDialog(this);
				result.setMessage(getString(AppResources.StringResources.dlg_wait_for_verification));
				result.setIndeterminate(true);
				result.setCancelable(true);
				// Cancelling interrupts discovery and closes the activity, but only once a
				// discovery thread exists.
				result.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					public void onCancel(DialogInterface dialog)
					{
						if (OAuthAuthenticatorActivity.this.discoveryThread != null)
						{
							OAuthAuthenticatorActivity.this.discoveryThread.interrupt();
							OAuthAuthenticatorActivity.this.finish();
						}
					}
				});

				return result;
			}

		// displayed if the servers rejects our credentials
			case 3:
			// displayed if another network related error occurred.
			case 2:
			// shown if an error on the CalDAV protocol layer occurred.
			case 4:
			case 6:
				return new AlertDialog.Builder(this).setTitle(getString(AppResources.StringResources.dlg_error)).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(errorMessage(id)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, int which)
							{
								// dismiss
							}
						}).create();
			// asks the user to trust the server certificate
			case 5:
				String dialogMessage;
				if (certificate != null)
				{
					dialogMessage = certificateInfo(certificate);
				}
				else
				{
					dialogMessage = "Could not retrieve certificate.";
				}

				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(AppResources.StringResources.dlg_warning))
						.setMessage(getString(AppResources.StringResources.dlg_ssl_error) + dialogMessage)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, int which)
							{
								removeDialog(5);
								showDialog(1);
								OAuthAuthenticatorActivity.this.customCertificate = certificate;
								startDiscovery(url);
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, int which)
							{
								// dismiss
							}
						}).create();
			default:
				return null;
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// The menu offers setup options and an about box.
		getMenuInflater().inflate(AppResources.MenuResources.account_setup_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		if (item.getItemId() == AppResources.IdResources.account_setup_options)
		{
			// The current options are passed in, and the edited bundle returns as request 3.
			Intent calMenuIntent = new Intent(this, SetupOptionsActivity.class);
			calMenuIntent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(calMenuIntent, 3);
			return true;
		}
		else if (item.getItemId() == AppResources.IdResources.about)
		{
			// Shows the bundled about.html asset in a dialog-themed info box.
			InfoBuilder aboutBox = new InfoBuilder(this);
			aboutBox.enableDialogTheme();
			aboutBox.addContent(InfoBuilder.ContentBuilder.forAsset("about.html"));
			aboutBox.addButton(InfoBuilder.ButtonBuilder.forTitleId(AppResources.StringResources.dismiss));
			aboutBox.show();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores every field that onSaveInstanceState writes, using the same keys.
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}
		urls = savedInstanceState.getStringArrayList("_urls");
		names = savedInstanceState.getStringArrayList("_names");
		colors = savedInstanceState.getIntegerArrayList("_colors");
		summaries = savedInstanceState.getStringArrayList("_descriptions");
		keys = savedInstanceState.getIntegerArrayList("_selected");
		username = savedInstanceState.getString("_user");
		url = savedInstanceState.getString("murl");
		// The raw List cast restores the Parcelable resources saved under "_caldata".
		calendars = (List) savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);
		authToken = savedInstanceState.getParcelable("authToken");
		secret = savedInstanceState.getParcelable("authSecret");
		// attach the context to the restored token and secret
		if (null != authToken)
		{
			// The restored token and secret are given this activity as their context before
			// finishLogin4 can use the secret.
			authToken.initialize(this);
		}
		if (null != secret)
		{
			secret.initialize(this);
		}
		// "_cert" is written only when a custom certificate exists.
		customCertificate = CertificateCodec.decode(savedInstanceState.getString("_cert"));
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBundle("_options", options);
		outState.putStringArrayList("_urls", urls);
		outState.putStringArrayList("_names", names);
		outState.putIntegerArrayList("_colors", colors);
		outState.putStringArrayList("_descriptions", summaries);
		outState.putIntegerArrayList("_selected", keys);
		outState.putString("murl", url);
		outState.putString("_user", username);
		// The resource list is saved as a Parcelable ArrayList so the finish step can still use it
		// after recreation.
		outState.putParcelableArrayList("_caldata", (ArrayList) calendars);
		outState.putBoolean("_update_color_or_names", updateColorOrName);
		outState.putParcelable("authToken", authToken);
		outState.putParcelable("authSecret", secret);

		// The certificate is stored in its encoded string form, which onRestoreInstanceState
		// decodes.
		if (customCertificate != null)
		{
			outState.putString("_cert", CertificateCodec.encode(customCertificate));
		}

	}

}
