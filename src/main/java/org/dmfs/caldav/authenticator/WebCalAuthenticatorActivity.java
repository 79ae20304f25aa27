/*
 * Sets up a WebCal subscription account from a feed URL and optional credentials. While the user
 * types, hostLookupTask is debounced on uiHandler and resolves the host through AddressLookupTask,
 * and onLookupFinished reports the result. onOkClick picks a secret and calls startDiscovery.
 * startDiscovery loads the feed on a worker thread and posts its outcome back through uiHandler,
 * either as an error dialog or as the calendar selection. The selection result leads to
 * onLoginSucceeded, then to the account-name prompt or straight to finishLogin5, which writes the
 * account, inserts the calendars and schedules syncing. The parallel lists calendarNames, urls,
 * summaries, colors and selectedKeys carry the discovered calendar through these steps and across
 * instance-state saves.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Handler;
import android.os.SystemClock;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.AnonymousSecret;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.info.InfoBuilder;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.tools.AddressLookupTask;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.SSLSocketFactory;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.TrustStore;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.sync2.PeriodicSyncHelper;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.webcal.WebCalSource;

/**
 * An activity to set up a WebCal subscription. The user enters the calendar URL and optional credentials, the calendar is loaded in a background thread and an account is
 * created for it.
 */
public class WebCalAuthenticatorActivity extends AccountAuthenticatorActivity implements AddressLookupTask.LookupListener
{
	/**
	 * Log tag passed to every Log2 call in this activity.
	 */
	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * A color palette used to colorize calendars.
	 */
	public final static int[] colorPalette = { 0xffc00000, 0xff00c000, 0xff0000c0, 0xffc0c000, 0xff00c0c0, 0xffc000c0, 0xff804000, 0xff008040, 0xff400080, 0xff800040,
			0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffff8000, 0xff80ff00,
			0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };

	/**
	 * Worker thread started by startDiscovery. It is kept so the progress dialog's cancel listener
	 * can interrupt it, and it stays null until the first discovery starts.
	 */
	private Thread loginThread = null;

	/**
	 * A handler used to run tasks in the main thread of the application.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Set by hostLookupTask when the entered text yields no host. afterTextChanged then
	 * reschedules the next check after 100 ms instead of 1500 ms, so the error clears quickly once
	 * the user corrects the text.
	 */
	private boolean invalidAddress = false;
	/**
	 * Written to the account's "RO" user data. onActivityResult ORs it with the name prompt's "rw"
	 * extra, so once it is true it stays true.
	 */
	private boolean readOnly = false;
	/**
	 * Becomes false when the selection screen reports a changed color or name. It is kept across
	 * instance-state saves.
	 */
	private boolean updateColorsOrNames = true;

	/**
	 * Normalized feed URL. onCreate takes it from the "url" extra or the intent data, and
	 * onOkClick overwrites it with getServerUrl's result for new accounts. It feeds
	 * startDiscovery, the host part of a derived account name and the "HOST" user data.
	 */
	private String serverUrl;
	private EditText serverUrlField;
	private CheckBox sslCheckBox;
	private EditText usernameField;
	private String username;
	private String password;
	private EditText passwordField;
	/**
	 * Setup flags stored as strings and read with Boolean.parseBoolean, so any value other than
	 * "true" counts as off. onCreate supplies defaults for the keys it needs, and
	 * SetupOptionsActivity may replace the whole bundle.
	 */
	private Bundle setupOptions;
	/**
	 * Scheme-only URI, either "anonymous:" or "clientcert:", chosen in onOkClick. It selects the
	 * SecretStore used during discovery and is stored as the account's authtoken_type.
	 */
	private Uri authTokenType;
	/**
	 * Credential object built in onOkClick. Its toString value becomes the account password.
	 */
	private StoredSecret secret;
	/**
	 * Only saved and restored with the instance state; it is re-initialized with this context
	 * after restoring.
	 */
	private AuthToken authToken;

	/**
	 * A clients certificate alias
	 */
	private String certAlias;

	/**
	 * Bound in onCreate. Its label shows the chosen alias, or the "none" string when no alias is
	 * set.
	 */
	private Button selectCertButton;

	/**
	 * Bound only when the client certificate UI is active. It is enabled only while an alias is
	 * set.
	 */
	private ImageButton removeCertButton;

	/**
	 * GONE means the URL field is hidden and the host check is never scheduled. INVISIBLE hides
	 * the message but keeps its layout space.
	 */
	private TextView errorText;

	/**
	 * Trusted certificate if the user allowed it via a dialog.
	 */
	private X509Certificate trustedCertificate = null;
	/**
	 * Written on the discovery thread from the TLS failure, then read on the UI thread by dialog 5
	 * after the post. Accepting the dialog copies it into trustedCertificate.
	 */
	private X509Certificate serverCertificate;
	/**
	 * Set when a certificate the user accepted does not verify against the entered host. Discovery
	 * then uses AllowAllHostnameVerifier, and the flag is stored in the new account's user data.
	 */
	private boolean noHostVerification = false;

	/**
	 * Index-aligned with urls, colors and summaries. Discovery fills exactly one entry, and
	 * finishLogin5 reads all of them by the same index.
	 */
	private ArrayList<String> calendarNames = new ArrayList<String>();
	/**
	 * Holds the URL exactly as passed to startDiscovery, so it may still start with webcal.
	 * finishLogin5 rewrites the leading "http" of each entry to "webcal".
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	/**
	 * The user visible descriptions for the calendars.
	 */
	private ArrayList<String> summaries = new ArrayList<String>();

	/**
	 * Indices of the entries chosen in MultiselectActivity. finishLogin5 marks calendar i as
	 * selected when this list contains i.
	 */
	private ArrayList<Integer> selectedKeys = new ArrayList<Integer>();
	/**
	 * Colors in ARGB form taken from colorPalette, aligned by index with calendarNames.
	 */
	private ArrayList<Integer> colors = new ArrayList<Integer>();

	/**
	 * Account manager for this application.
	 */
	private AccountManager accountManager;

	/**
	 * The calendar resource that was loaded from the server.
	 */
	private AbstractCalendarResource calendarResource;

	/**
	 * True when the intent has no "accountname" extra. In that case onOkClick reads the URL and
	 * username from the fields, and finishLogin5 writes the full user data.
	 */
	private boolean isNewAccount;

	private String lastUrl = null;

	/**
	 * For new accounts onOkClick clears it, and onLoginSucceeded derives it from the username. The
	 * name prompt or the shared subscriptions name may then replace it.
	 */
	private String accountName;

	/**
	 * Task to look up the server address.
	 */
	private Runnable hostLookupTask = new Runnable()
	{
		@Override
		public void run()
		{
			// getServerUrl returns an empty string for a blank field, null for text that fails its
			// pattern, and a URL with a scheme otherwise.
			String input = getServerUrl();

			// Three cases follow: usable text is parsed for a host, an empty field only clears the
			// error, and null marks the address invalid.
			if (input != null && input.length() > 0)
			{
				Uri uriEntered = Uri.parse(input);
				String host = uriEntered.getHost();

				if (host != null)
				{
					invalidAddress = false;

					hideUrlError();

					Log2.debug(TAG, "looking up host: " + host);

					// The lookup runs asynchronously and reports to onLookupFinished. That method
					// drops results for hosts that no longer match the field.
					new AddressLookupTask(WebCalAuthenticatorActivity.this).execute(host);
				}
				else
				{
					showUrlError(getString(AppResources.StringResources.error_invalid_address));
					invalidAddress = true;
				}
			}
			else if (input != null)
			{
				// An empty field clears the error without setting invalidAddress, so the next
				// check keeps the longer 1500 ms delay.
				hideUrlError();
			}
			else
			{
				// getServerUrl returned null, so the text did not match the accepted URL pattern.
				showUrlError(getString(AppResources.StringResources.error_invalid_address));
				invalidAddress = true;
			}
		}
	};

	/**
	 * Matches IPv4 addresses with leading zeroes. Java interprets 0-starting address parts as octal numbers, so the leading zeroes are removed.
	 */
	private static final Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

	/**
	 * Captures everything after "mailto:" in group 1.
	 */
	private static final Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

	/**
	 * True on devices that don't get the client certificate UI (API level below 14 or exactly 16).
	 */
	public static final boolean isLegacyAndroid = Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16;

	/**
	 * Maps a dialog id to its message: 2 network, 3 login, 4 server, 6 invalid address.
	 * onCreateDialog calls it only for these four ids, and any other id yields null.
	 */
	private String getErrorMessage(int type)
	{
		switch (type)
		{
		case 3:
			return getString(AppResources.StringResources.dlg_login_error);
		case 4:
			return getString(AppResources.StringResources.dlg_caldav_error);
		case 2:
			return getString(AppResources.StringResources.dlg_network_error);
		case 6:
			return getString(AppResources.StringResources.dlg_invalid_address);
		}

		return null;
	}

	/**
	 * Builds the body shown in dialog 5: the subject CN, the issuer CN and the SHA-1 fingerprint,
	 * separated by blank lines. It is appended directly after the dlg_ssl_error text.
	 */
	private String describeCertificate(X509Certificate certificate)
	{

		if (certificate == null)
		{
			// An empty string lets the caller append the result without its own null check.
			return "";
		}

		StringBuilder description = new StringBuilder();
		description.append(getString(AppResources.StringResources.ssl_subject)).append(getCommonName(certificate.getSubjectX500Principal())).append("\n");
		description.append("\n");
		description.append(getString(AppResources.StringResources.ssl_issuer)).append(getCommonName(certificate.getIssuerX500Principal())).append("\n");
		description.append("\n");
		description.append(getString(AppResources.StringResources.ssl_sha1_fingerprint)).append(getFingerprint(certificate));

		return description.toString();

	}

	/**
	 * Returns the concatenation of every CN value in the principal. For example "CN=host,O=Org"
	 * yields "host". A value that contains an escaped comma is split like any other part.
	 */
	private String getCommonName(X500Principal x500Principal)
	{
		String commonName = "";

		// X500Principal.getName() returns the RFC 2253 form, where attributes are separated by
		// commas without spaces, so each part begins directly with its attribute type.
		String subject = x500Principal.getName();

		// get common name
		for (String part : subject.split(","))
		{
			// Only these three spellings of the attribute type are recognized. Their value starts
			// after the three-character prefix.
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				commonName += part.substring(3);
			}
		}

		return commonName;
	}

	/**
	 * stub for auto setup
	 */
	public static boolean isAutoSetupSupported(Context context)
	{
		// Always false. startDiscovery calls it and ignores the result.
		return false;
	}

	private boolean hasAccount(String accountName, String accountType)
	{
		// Exact, case-sensitive name match among the accounts of the given type only.
		Account[] accounts = accountManager.getAccountsByType(accountType);

		for (Account account : accounts)
		{
			if (account.name.equals(accountName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Get a human readable representation of the certificate's fingerprint.
	 * 
	 * @param certificate
	 *            The certificate to read the fingerprint for
	 * @return The fingerprint in human readable form.
	 */
	private String getFingerprint(X509Certificate certificate)
	{
		// Stays empty when encoding or hashing throws, because the exception is swallowed, so the
		// dialog then shows a blank fingerprint.
		String fingerprint = "";

		try
		{
			// Each byte of the SHA-1 digest of the DER encoding is written as hex and joined with
			// ":".
			fingerprint = CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
		}

		return fingerprint;
	}

	public static boolean shouldSyncCalendars(Context context)
	{
		// The resource is parsed as a boolean, so only "true" in any letter case enables calendar
		// syncing.
		return Boolean.parseBoolean(context.getString(AppResources.StringResources.sync_calendars));
	}

	/**
	 * Called after the calendars were selected. Determines the account name and either asks the user for it or adds the subscriptions to the existing account.
	 */
	private void onLoginSucceeded()
	{
		// Closes the progress dialog that onActivityResult opened just before this call.
		removeDialog(1);

		Log2.info(TAG, "login succeded");

		// URI.create throws IllegalArgumentException on a string it cannot parse. serverUrl has
		// already passed getServerUrl here.
		URI hostURI = URI.create(serverUrl);

		// A name is derived only when none is set. For example, username "user" with an empty
		// auto-domain resource and host "h" gives "user@h". A username that already contains "@"
		// is used as it is.
		if (TextUtils.isEmpty(accountName))
		{
			if (!username.contains("@"))
			{
				if (!TextUtils.isEmpty(getString(AppResources.StringResources.account_name_auto_domain)))
				{
					accountName = username + "@" + getString(AppResources.StringResources.account_name_auto_domain);
				}
				else
				{
					accountName = username + "@" + hostURI.getHost();
				}
			}
			else
			{
				accountName = username;
			}
		}

		// ask for account name
		if (((CheckBox) findViewById(AppResources.IdResources.separate_account)).isChecked()
				|| !((CheckBox) findViewById(AppResources.IdResources.separate_account)).isEnabled())
		{
			// create a new account
			Intent createAccountIntent = new Intent(getBaseContext(), GetAccountNameActivity.class);

			// This branch also runs when separate_account is disabled. authenticateClick disables
			// it whenever authentication is on, so authenticated subscriptions always get their
			// own named account.
			createAccountIntent.putExtra("aname", accountName);
			createAccountIntent.putExtra("atype", getString(AppResources.StringResources.account_type));
			createAccountIntent.putExtra("rw", true);
			createAccountIntent.putExtra("romessage", false);

			// Request code 1 returns the chosen name in "aname" to onActivityResult.
			startActivityForResult(createAccountIntent, 1);
		}
		else
		{
			// don't create a new account but add subscriptions to this one
			accountName = getString(AppResources.StringResources.subscriptions);
			finishLogin5();
		}

	}

	/**
	 * Show an error dialog if no network connection can be established.
	 */
	private void showNetworkErrorDialog()
	{
		try
		{
			removeDialog(1);

			// Dialog 2 is the network error built in onCreateDialog.
			showDialog(2);
		}
		catch (Exception e)
		{}
	}

	private void showSslErrorDialog()
	{
		removeDialog(1);
		// Managed dialogs are cached after their first creation. Removing id 5 first forces
		// onCreateDialog to rebuild it with the certificate just captured.
		removeDialog(5);
		showDialog(5);
	}

	/**
	 * Called after unauthorized access was reported.
	 */
	private void onUnauthorized()
	{
		try
		{
			removeDialog(1);

			Log2.info(TAG, "unauthorized");

			// An existing account whose resource was loaded earlier is finished anyway. Otherwise
			// the login error dialog 3 is shown.
			if (!isNewAccount && calendarResource != null)
			{
				finishLogin5();
			}
			else
			{
				showDialog(3);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void selectCalendars()
	{
		removeDialog(1);

		Intent selectIntent = new Intent(getBaseContext(), MultiselectActivity.class);

		selectIntent.putExtra("title", getString(AppResources.StringResources.select_calendar));
		selectIntent.putExtra("back", getString(AppResources.StringResources.back));

		// This flag only changes the label of the "next" button.
		if (Boolean.parseBoolean(getString(AppResources.StringResources.auto_account_name)))
		{
			selectIntent.putExtra("next", getString(AppResources.StringResources.account_name_finish));
		}
		else
		{
			selectIntent.putExtra("next", getString(AppResources.StringResources.next));
		}

		selectIntent.putExtra("multiselect", true);
		selectIntent.putExtra("allowmodify", true);
		selectIntent.putExtra("editcolor", true);
		selectIntent.putExtra("showsummary", true);
		selectIntent.putExtra("showcolors", true);
		selectIntent.putExtra("minsel", 1);
		selectIntent.putExtra("select_all", Boolean.parseBoolean(getString(AppResources.StringResources.wizard_select_all_calendars)));
		// The lists from discovery are passed in. Request code 2 returns names, keys and colors,
		// while summaries and urls stay as they are.
		selectIntent.putStringArrayListExtra("names", calendarNames);
		selectIntent.putIntegerArrayListExtra("keys", selectedKeys);
		selectIntent.putIntegerArrayListExtra("colors", colors);
		selectIntent.putStringArrayListExtra("summaries", summaries);

		startActivityForResult(selectIntent, 2);
	}

	private void showCaldavErrorDialog()
	{
		removeDialog(1);
		// Dialog 4 reports that the server answered but the feed could not be used.
		showDialog(4);
	}

	/**
	 * Probes the feed. A server that refuses the credentials throws a {@link DavWrappedException}.
	 */
	private static boolean load(WebCalSource source) throws IOException, DavWrappedException
	{
		// The boolean decides startDiscovery's path. False shows dialog 4, and true goes on to
		// discoverCalendar.
		return source.throttleRequests();
	}

	public String getServerUrl()
	{
		String serverUrl = serverUrlField.getText().toString().trim();

		if (serverUrl.length() == 0)
		{
			return "";
		}
		else if (serverUrl.matches("((http|webcal)(s?)://)?([a-zA-Z0-9-]+)((\\.[a-zA-Z0-9-]+)+)?(:\\d+)?(/.*)?"))
		{
			try
			{
				// A scheme is added only when none of the four accepted schemes is present. The
				// webcal forms are kept and rewritten later in startDiscovery.
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://") && !serverUrl.startsWith("webcal://") && !serverUrl.startsWith("webcals://"))
				{
					if (sslCheckBox.isChecked())
					{
						serverUrl = "https://" + serverUrl;
					}
					else
					{
						serverUrl = "http://" + serverUrl;
					}
				}

				// fix leading zeroes (see comment on ipAddressPattern pattern)
				if (URI.create(serverUrl).getHost() == null)
				{
					Matcher ipAddressMatcher = ipAddressPattern.matcher(serverUrl);

					if (ipAddressMatcher.find())
					{
						serverUrl = ipAddressMatcher.replaceFirst("$1$3$4$5$6");

						Log2.verbose(TAG, "fixed URL: " + serverUrl);
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				serverUrl = Uri.encode(serverUrl, ":/.%");
			}

			return serverUrl;
		}

		// Null tells onOkClick to show dialog 6, and tells hostLookupTask to flag the address
		// invalid.
		return null;
	}

	/**
	 * Loads the calendar at the given URL in a background thread and shows the calendar selection on success.
	 * 
	 * @param _url
	 */
	public void startDiscovery(final String _url)
	{
		// Every UI change is posted to uiHandler. The fields this thread writes, such as
		// calendarResource, the lists and serverCertificate, are read on the main thread only
		// after those posts.
		loginThread = new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					// Each run writes the "1-setup" log, which the "show log" button of the error
					// dialogs reads back as "1-setup.log". The finally block closes it.
					Log2.open(WebCalAuthenticatorActivity.this, "1-setup", false);
					Log2.setLogLevel(1);
					Log2.setFileLogLevel(2);
					Log2.info(TAG, "calendar discovery log:");
				}
				catch (IOException e1)
				{
					Log2.error(TAG, "couldn't open log file", e1);
				}

				isAutoSetupSupported(WebCalAuthenticatorActivity.this);
				shouldSyncCalendars(WebCalAuthenticatorActivity.this);

				// don't allow that URI (the user will see the hidden part),
				// instead use http
				String calUrlGood;
				if (_url.startsWith("webcal"))
				{
					calUrlGood = _url.replaceFirst("webcal", "http");
				}
				else
				{
					calUrlGood = _url;
				}

				WebCalSource source;

				source = new WebCalSource(WebCalAuthenticatorActivity.this, calUrlGood, true);

				String userAgent;
				UserAgentInfo clientInfo;
				// With this flag set, a fixed agent string is sent without client info.
				// finishLogin5 stores the same string in the account's user data.
				if (Boolean.parseBoolean(setupOptions.getString("fake_ios_user_agent")))
				{
					userAgent = "iOS/5.0.1 (9A405) dataaccessd/1.0";
					clientInfo = null;
				}
				else
				{
					userAgent = getString(AppResources.StringResources.default_user_agent);
					clientInfo = new UserAgentInfo(getApplicationContext());
				}
				source.setUserAgent(userAgent, clientInfo);

				// This is the certificate the user accepted in dialog 5. It was also saved into
				// the TrustStore that is loaded below.
				if (trustedCertificate != null)
				{
					source.addTrustedCertificate(trustedCertificate);
				}

				try
				{

					// Needs authTokenType and secret to be set. onOkClick sets both before the
					// first discovery, and the retry from dialog 5 reuses them.
					ServerSettings serverSettings = SecretStore.forType(WebCalAuthenticatorActivity.this, authTokenType.toString()).getSecretProvider(
						WebCalAuthenticatorActivity.this, secret).getServerSettings(WebCalAuthenticatorActivity.this);

					if (noHostVerification)
					{
						source.setHostnameVerifier(new AllowAllHostnameVerifier());
					}
					// The key store holds the certificates the user accepted earlier. With
					// paranoid_tls set, the system trust store is skipped and only this store is
					// used.
					source.setKeyStore(new TrustStore(WebCalAuthenticatorActivity.this).keyStore);
					source.setSkipSystemTrustStore(Boolean.parseBoolean(setupOptions.getString("paranoid_tls")));
					source.addRequestInterceptor(serverSettings);
					// preemptive_auth is passed as a flag alongside the scheme from the server
					// settings.
					source.setAuthScheme(serverSettings.getAuthScheme(), Boolean.parseBoolean(setupOptions.getString("preemptive_auth")));

					if (Build.VERSION.SDK_INT < 14 && trustedCertificate != null)
					{
						source.addTrustedCertificate(trustedCertificate);
					}

					if (!load(source))
					{
						// jump into the UI thread!
						uiHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								showCaldavErrorDialog();
							}
						});
					}
					else
					{

						// Kept for finishLogin5, which casts it to WebCalResource and saves it. It
						// is also parcelled with the instance state.
						calendarResource = source.discoverCalendar();

						// reset the list
						calendarNames.clear();
						summaries.clear();
						urls.clear();
						selectedKeys.clear();
						colors.clear();

						// indeed only one calendar
						int color = (int) (Math.random() * colorPalette.length);

						// The summary is the URL's path. If java.net.URI rejects the string, the
						// whole string is used instead.
						try
						{
							URI uri = new URI(_url);

							summaries.add(uri.getPath());
						}
						catch (URISyntaxException e)
						{
							summaries.add(_url);
						}

						// Stores _url, not calUrlGood, so a webcal URL entered by the user is kept
						// in its webcal form.
						urls.add(_url);

						String displayNameString = calendarResource.getDisplayName();

						calendarNames.add(displayNameString);
						colors.add(colorPalette[color]);
						color = (color + 1) % colorPalette.length;

						// jump into the UI thread!
						uiHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								selectCalendars();
							}
						});
					}
				}

				catch (ClientProtocolException e)
				{
					// Protocol failures are shown as network errors.
					Log2.info(TAG, "ClientProtocolException", e);
					// jump into the UI thread!
					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
				catch (DavWrappedException e)
				{
					// Following load's contract, this exception counts as refused credentials.
					Log2.info(TAG, "Authorization error", e);

					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (HostnameMismatchException e)
				{
					// notify the user that the server certificate doesn't match
					// the requested host name

					serverCertificate = e.getCertificate();
					// The exception carries the server certificate, and dialog 5 shows it for the
					// user to accept.
					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showSslErrorDialog();
						}
					});
				}
				catch (SSLException e)
				{
					// The chain is unwrapped in three steps: SSLException to CertificateException
					// to CertPathValidatorException to its CertPath. Any step that does not match
					// falls back to the network dialog.
					Log2.error(TAG, "ssl error", e);

					// if it was a certificate error we get the certificate chain
					// from the underlying exception
					Throwable cause = e.getCause();
					if (cause instanceof CertificateException)
					{
						Throwable certCause = cause.getCause();

						if (certCause instanceof CertPathValidatorException)
						{
							CertPath certPath = ((CertPathValidatorException) certCause).getCertPath();

							if (certPath != null)
							{
								// get the server's certificate from the chain
								serverCertificate = (X509Certificate) certPath.getCertificates().get(0);

								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showSslErrorDialog();
									}
								});

							}
							else
							{
								// A validation failure without a path leaves no certificate to
								// show, so it is reported as a network error.
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showNetworkErrorDialog();
									}
								});
							}

						}
						else
						{
							// unidentified error -> show network dialog
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showNetworkErrorDialog();
								}
							});
						}
					}
					else
					{
						// unidentified error -> show network dialog
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showNetworkErrorDialog();
							}
						});
					}
				}
				catch (Exception e)
				{
					// Every remaining failure, including runtime exceptions from discovery, ends
					// in the network dialog.
					Log2.info(TAG, "error", e);

					// jump into the UI thread!
					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
				finally
				{
					try
					{
						// Runs on every path so that the setup log is flushed before "show log"
						// reads it.
						Log2.close();
					}
					catch (IOException e1)
					{
						Log2.error(TAG, "couldn't close log file", e1);
					}
				}
			}
		};

		// The progress dialog's cancel listener interrupts this thread and finishes the activity.
		loginThread.start();
	}

	@Override
	public void onLookupFinished(String host, InetAddress address)
	{

		// Lookups finish asynchronously, so a result is applied only if its host still equals the
		// host in the field. For example, a late result for "a.b" is ignored once the field reads
		// "a.bc".
		String url = getServerUrl();
		if (address == null
				&& !TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost()))
		{
			showUrlError(getString(AppResources.StringResources.error_could_not_find_server_name));
		}
		else if (!TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost()))
		{
			hideUrlError();
		}
	}

	public void authenticateClick(View view)
	{
		// Authentication disables separate_account. The client certificate widgets show only when
		// authentication and SSL are both on and the device is not legacy.
		boolean authenticate = ((CheckBox) view).isChecked();
		boolean ssl = sslCheckBox.isChecked();

		((CheckBox) findViewById(AppResources.IdResources.separate_account)).setEnabled(!authenticate);
		usernameField.setVisibility(authenticate ? View.VISIBLE : View.GONE);
		passwordField.setVisibility(authenticate ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdResources.username_title).setVisibility(authenticate ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdResources.password_title).setVisibility(authenticate ? View.VISIBLE : View.GONE);
		selectCertButton.setVisibility(authenticate && ssl && !isLegacyAndroid ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdResources.client_certificate_header).setVisibility(authenticate && ssl && !isLegacyAndroid ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(authenticate && ssl && !isLegacyAndroid ? View.VISIBLE : View.GONE);

	}

	/**
	 * Creates the account if it is absent and inserts the selected calendars. It then returns the
	 * account to the authenticator caller, schedules periodic sync and saves the resource under
	 * the account before closing.
	 */
	protected void finishLogin5()
	{

		Log2.info(TAG, "finishLogin()");
		// This one flag decides both the calendar sync settings and whether any calendars are
		// inserted.
		boolean syncCalendars = shouldSyncCalendars(this);

		Account account = new Account(accountName, getString(AppResources.StringResources.account_type));
		boolean createAccount = false;

		Log2.info(TAG, "account created");
		// write codes etc to the account manager
		if (!hasAccount(accountName, getString(AppResources.StringResources.account_type)))
		{
			// Set only when no account of this name and type exists. It triggers the toast and the
			// next-steps screen below.
			createAccount = true;
			// User data is written only for a new account. A new shared subscriptions account
			// (isNewAccount false) gets just the password and sync settings.
			if (isNewAccount)
			{
				// This bundle is passed to addAccountExplicitly, and setUserData then writes the
				// keys again. Where the values differ, the later writes win: HOST, long_term_sync,
				// SYNCINTERVAL and sync_attendees.
				Bundle userdata = new Bundle();
				userdata.putString("URL", urls.get(0).replaceFirst("http", "webcal"));
				userdata.putString("fake_user_agent", Boolean.parseBoolean(setupOptions.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
				userdata.putString("HOST", urls.get(0).replaceFirst("http", "webcal"));
				if (Boolean.parseBoolean(setupOptions.getString("preemptive_auth")))
				{
					userdata.putString("PREEMPTIVEAUTH", "true");
				}
				if (Boolean.parseBoolean(setupOptions.getString("convergence_workaround")))
				{
					userdata.putString("enforce_dtend", "true");
				}
				userdata.putString("USER", username);
				userdata.putString("VERSION", "1");
				userdata.putString("RO", Boolean.toString(readOnly));
				if (trustedCertificate != null)
				{
					userdata.putString("CERT", CertificateCodec.encode(trustedCertificate));
				}
				userdata.putString("USER", username);
				userdata.putString("PERIODICSYNC", "true");
				userdata.putString("long_term_sync", "true");
				userdata.putString("SYNCINTERVAL", getString(AppResources.StringResources.default_sync_interval_subscriptions));
				userdata.putString("long_term_sync_interval", getString(AppResources.StringResources.long_term_default_sync_interval));
				userdata.putString("SYNCRANGEPAST", getString(AppResources.StringResources.sync_range_past_default));
				userdata.putString("SYNCRANGEFUTURE", getString(AppResources.StringResources.sync_range_future_default));
				userdata.putString("long_term_sync_range_past", getString(AppResources.StringResources.long_term_sync_range_past_default));
				userdata.putString("long_term_sync_range_future", getString(AppResources.StringResources.long_term_sync_range_future_default));
				userdata.putString("sync_attendees", getString(AppResources.StringResources.sync_attendees_default));
				userdata.putString("authtoken_type", authTokenType.toString());

				Log2.info(TAG, "add account ");
				// The account password is the secret's string form. It is set again below for
				// every newly created account.
				accountManager.addAccountExplicitly(account, secret.toString(), userdata);

				accountManager.setUserData(account, "URL", urls.get(0).replaceFirst("http", "webcal"));
				accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(setupOptions.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
				accountManager.setUserData(account, "HOST", serverUrl);
				if (Boolean.parseBoolean(setupOptions.getString("preemptive_auth")))
				{
					accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
				}
				if (Boolean.parseBoolean(setupOptions.getString("convergence_workaround")))
				{
					accountManager.setUserData(account, "enforce_dtend", "true");
				}
				accountManager.setUserData(account, "USER", username);
				accountManager.setUserData(account, "VERSION", "1");
				accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
				if (trustedCertificate != null)
				{
					String cert = CertificateCodec.encode(trustedCertificate);
					accountManager.setUserData(account, "CERT", cert);
				}

				accountManager.setUserData(account, "USER", username);

				accountManager.setUserData(account, "PERIODICSYNC", "true");
				accountManager.setUserData(account, "long_term_sync", "false");
				// The resource is parsed as a long and printed back, so a non-numeric resource
				// throws NumberFormatException here.
				accountManager.setUserData(account, "SYNCINTERVAL", Long.toString(Long.valueOf(getString(AppResources.StringResources.default_sync_interval))));
				accountManager.setUserData(account, "long_term_sync_interval", getString(AppResources.StringResources.long_term_default_sync_interval));
				accountManager.setUserData(account, "SYNCRANGEPAST", getString(AppResources.StringResources.sync_range_past_default));
				accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(AppResources.StringResources.sync_range_future_default));
				accountManager.setUserData(account, "long_term_sync_range_past", getString(AppResources.StringResources.long_term_sync_range_past_default));
				accountManager.setUserData(account, "long_term_sync_range_future", getString(AppResources.StringResources.long_term_sync_range_future_default));
				accountManager.setUserData(account, "authtoken_type", authTokenType.toString());
				accountManager.setUserData(account, "sync_color_and_name", "true");
				accountManager.setUserData(account, "sync_attendees", "false");
				accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostVerification));
			}

			// set the password for all new accounts
			accountManager.setPassword(account, secret.toString());

			// The calendar authority is syncable only when syncCalendars is true. Otherwise it is
			// set to -1, which the platform treats as an unknown sync state.
			ContentResolver.setSyncAutomatically(account, "com.android.calendar", syncCalendars);
			ContentResolver.setIsSyncable(account, "com.android.calendar", syncCalendars ? 1 : -1);
			Log2.info(TAG, "set sync auto");

		}

		// Create a Calendar Store object.
		CalendarStore store = new CalendarStore(this, accountName, getString(AppResources.StringResources.account_type));

		// add all calendars
		for (int i = 0; i < calendarNames.size(); ++i)
		{
			// Each stored calendar URL gets the same http-to-webcal rewrite as the account URL.
			String url = urls.get(i).replaceFirst("http", "webcal");
			if (syncCalendars)
			{

				// contains(i) autoboxes i, so it tests whether index i is among the selected keys.
				store.insertCalendar(calendarNames.get(i), url, colors.get(i), selectedKeys.contains(i));
			}
		}

		if (syncCalendars)
		{
			// Writes the calendar inserts collected by the store.
			store.flushPendingBatches();

		}

		Intent resultData = new Intent();
		resultData.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		resultData.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(AppResources.StringResources.account_type));

		// Hands the name and type back to the AccountManager request that opened this activity.
		setAccountAuthenticatorResult(resultData.getExtras());
		setResult(RESULT_OK, resultData);

		// Scheduled for every account, new or existing, using the default interval resource.
		PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(AppResources.StringResources.default_sync_interval)), new Bundle());

		((WebCalResource) calendarResource).setAccount(account);
		((WebCalResource) calendarResource).save(this);

		Log2.info(TAG, "finish");

		if (createAccount)
		{
			// Only a newly created account gets the toast and the next-steps screen.
			Toast.makeText(this, getString(AppResources.StringResources.account_created), Toast.LENGTH_LONG).show();

			NextStepsActivity.launch(//
				this, //
				getString(AppResources.StringResources.next_steps_congrats), // headline
				getString(AppResources.StringResources.next_steps_message, getString(AppResources.StringResources.app_name),
					org.dmfs.carddav.authenticator.AuthenticatorActivity.buildAccountNamesText(this, account)), // text
				account);
		}

		// finally, close the window
		finish();
	}

	public void showUrlError(String message)
	{
		// The error stays visible until hideUrlError runs, either on a later lookup or after a
		// host is found.
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}

	public void hideUrlError()
	{
		// INVISIBLE rather than GONE, so hiding the error does not shift the layout.
		errorText.setVisibility(View.INVISIBLE);
	}

	public void clickUseSsl(View checkbox)
	{

		String url = serverUrlField.getText().toString().trim();
		boolean use_ssl = sslCheckBox.isChecked();

		if (url.startsWith("http:") && use_ssl)
		{
			serverUrlField.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !use_ssl)
		{
			serverUrlField.setText(url.replaceFirst("https:", "http:"));
		}
		else if (url.startsWith("webcal:") && use_ssl)
		{
			serverUrlField.setText(url.replaceFirst("webcal:", "webcals:"));
		}
		else if (url.startsWith("webcals:") && !use_ssl)
		{
			serverUrlField.setText(url.replaceFirst("webcals:", "webcal:"));
		}
		// Same visibility rule for the client certificate widgets as in authenticateClick.
		boolean authenticate = ((CheckBox) findViewById(AppResources.IdResources.authenticate)).isChecked();
		selectCertButton.setVisibility(authenticate && use_ssl && !isLegacyAndroid ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdResources.client_certificate_header).setVisibility(authenticate && use_ssl && !isLegacyAndroid ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(authenticate && use_ssl && !isLegacyAndroid ? View.VISIBLE : View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (requestCode)
		{
		// Request 1 is the account-name prompt, 2 is calendar selection and 3 is the setup
		// options.
		case 1:
			// account name
			if (resultCode == RESULT_OK)
			{
				accountName = data.getStringExtra("aname");
				// "rw" defaults to true when absent, and the OR keeps an earlier true.
				readOnly = readOnly || data.getBooleanExtra("rw", true);
				finishLogin5();
			}
			else
			{
				// Cancelling the name prompt returns to the calendar selection with the current
				// lists.
				selectCalendars();
			}
			break;

		case 2:
			// calendar selection
			if (resultCode == RESULT_OK)
			{
				// The returned lists replace the old ones by index. urls and summaries are not
				// returned, so they must stay in the same order for finishLogin5.
				calendarNames = data.getStringArrayListExtra("names");
				selectedKeys = data.getIntegerArrayListExtra("keys");
				colors = data.getIntegerArrayListExtra("colors");
				updateColorsOrNames = !data.getBooleanExtra("changed_color_or_name", false);

				// The progress dialog is shown here and closed by onLoginSucceeded.
				showDialog(1);
				onLoginSucceeded();
			}
			break;

		case 3:
			// setup options
			if (resultCode == RESULT_OK)
			{
				// The whole options bundle is replaced, so the options screen must return every
				// key that is read later.
				setupOptions = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountManager = AccountManager.get(this);

		Intent intent = getIntent();

		// Links opened with this activity deliver the URL as intent data instead of as an extra.
		serverUrl = intent.getStringExtra("url");
		if (serverUrl == null)
		{
			serverUrl = intent.getDataString();
		}
		accountName = intent.getStringExtra("accountname");

		// An "accountname" extra means an existing account is being edited, not created.
		isNewAccount = (accountName == null);

		// Anonymous until onOkClick picks the actual method.
		authTokenType = Uri.parse("anonymous:");

		Bundle options = intent.getBundleExtra("defaults");
		if (options != null)
		{
			String providerName = options.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				// With options but no provider_name, the title is left at its default.
				setTitle(getString(AppResources.StringResources.login_title_generic, providerName));
			}
		}
		else
		{
			setTitle(getString(AppResources.StringResources.login_title_generic, "WebCal"));
		}

		setContentView(AppResources.LayoutResources.authenticate_anon);

		errorText = ((TextView) findViewById(AppResources.IdResources.server_url_error));
		serverUrlField = ((EditText) findViewById(AppResources.IdResources.server));
		sslCheckBox = ((CheckBox) findViewById(AppResources.IdResources.ssl));
		usernameField = ((EditText) findViewById(AppResources.IdResources.username_edit));
		passwordField = ((EditText) findViewById(AppResources.IdResources.password_edit));

		TextView helpTextView = ((TextView) findViewById(AppResources.IdResources.btn_need_help));
		if (helpTextView != null)
		{
			helpTextView.setMovementMethod(LinkMovementMethod.getInstance());
			helpTextView.setText(Html.fromHtml(getString(AppResources.StringResources.need_help)));
		}

		TextView messageTextView = (TextView) findViewById(AppResources.IdResources.message);

		messageTextView.setText(getString(AppResources.StringResources.create_account_message));

		// hide the server settings if a provider supplied the server url and asked to hide it
		if (!TextUtils.isEmpty(serverUrl) && options != null && !TextUtils.isEmpty(options.getString("provider_name"))
				&& Boolean.parseBoolean(options.getString("hide_url")))
		{


			// A provider supplied the URL and asked to hide it. Setting errorText to GONE also
			// keeps the host check below from ever being scheduled.
			serverUrlField.setVisibility(View.GONE);
			findViewById(AppResources.IdResources.server_url).setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			findViewById(AppResources.IdResources.btn_need_help).setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			((Button) findViewById(AppResources.IdResources.select_client_cert_button)).setVisibility(View.GONE);
			findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(View.GONE);
			findViewById(AppResources.IdResources.client_certificate_header).setVisibility(View.GONE);

			TextView signUpTextView = (TextView) findViewById(AppResources.IdResources.btn_sign_up);
			String signUpLink = intent.getStringExtra("sign_up_link");
			if (signUpTextView != null && !TextUtils.isEmpty(signUpLink))
			{
				signUpTextView.setMovementMethod(LinkMovementMethod.getInstance());
				signUpTextView.setText(Html.fromHtml(getString(AppResources.StringResources.account_setup_sign_up, options.getString("provider_name"),
						signUpLink)));
				signUpTextView.setVisibility(View.VISIBLE);
			}
		}
		// On a recreate these fields come from onRestoreInstanceState, which runs after onCreate.
		if (savedInstanceState == null)
		{
			if (!TextUtils.isEmpty(serverUrl))
			{
				Uri uri = Uri.parse(serverUrl);
				// The box starts checked for https and webcals schemes.
				sslCheckBox.setChecked(uri.getScheme().startsWith("https") || uri.getScheme().startsWith("webcals"));

				if (!TextUtils.isEmpty(uri.getSchemeSpecificPart()))
				{
					// The field is rebuilt from the scheme and the scheme-specific part, so a
					// fragment in the URL is not shown.
					serverUrlField.setText(uri.getScheme() + ":" + uri.getSchemeSpecificPart());
				}

				// only disable the view if it's an old account, ie. don't disable it if we are in
				// the middle of the initial account setup.

				if (!isNewAccount)
				{
					// An existing account keeps its URL and SSL choice fixed.
					serverUrlField.setEnabled(false);
					sslCheckBox.setEnabled(false);
				}

			}

			// The same "defaults" bundle seeds setupOptions. Keys that are absent get string
			// defaults so that later parseBoolean calls see a value.
			setupOptions = intent.getBundleExtra("defaults");
			if (setupOptions == null)
			{
				setupOptions = new Bundle();
			}

			if (!setupOptions.containsKey("fake_ios_user_agent"))
			{
				setupOptions.putString("fake_ios_user_agent", "false");
			}

			if (!setupOptions.containsKey("preemptive_auth"))
			{
				setupOptions.putString("preemptive_auth", getString(AppResources.StringResources.wizard_preemptive_auth));
			}

			if (!setupOptions.containsKey("paranoid_tls"))
			{
				setupOptions.putString("paranoid_tls", "false");
			}
			if (!setupOptions.containsKey("convergence_workaround"))
			{
				// An "enforce_dtend" default takes precedence over the resource default.
				setupOptions.putString("convergence_workaround",
					setupOptions.containsKey("enforce_dtend") ? setupOptions.getString("enforce_dtend") : getString(AppResources.StringResources.default_convergence_workaround));
			}

			username = intent.getStringExtra("username");

			password = intent.getStringExtra("password");

			if (username != null)
			{
				usernameField.setText(username);

				if (!TextUtils.isEmpty(serverUrl))
				{
					// With both username and URL given, the focus jumps to the password field. A
					// provider setup also locks the username.
					passwordField.requestFocus();

					if (options != null && !TextUtils.isEmpty(options.getString("provider_name")))
					{
						usernameField.setEnabled(false);
					}

				}
			}

			if (password != null)
			{
				passwordField.setText(password);
			}

		}

		// The host check runs only while the error text can be shown.
		if (errorText.getVisibility() != View.GONE)
		{
			// set up server address check
			uiHandler.postAtTime(hostLookupTask, //
					uiHandler, //
					SystemClock.uptimeMillis() + 100L);

			serverUrlField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// The SSL box follows a typed scheme. The certificate widgets show for an SSL
					// scheme only with authentication on and a device that is not legacy.
					boolean authenticate = ((CheckBox) findViewById(AppResources.IdResources.authenticate)).isChecked();
					String url = serverUrlField.getText().toString();
					if (url.startsWith("https:") || url.startsWith("webcals:"))
					{
						sslCheckBox.setChecked(true);
						selectCertButton.setVisibility(!isLegacyAndroid && authenticate ? View.VISIBLE : View.GONE);
						findViewById(AppResources.IdResources.client_certificate_header).setVisibility(!isLegacyAndroid && authenticate ? View.VISIBLE : View.GONE);
						findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(!isLegacyAndroid && authenticate ? View.VISIBLE : View.GONE);
					}
					else if (url.startsWith("http:") || url.startsWith("webcal:"))
					{
						sslCheckBox.setChecked(false);
						selectCertButton.setVisibility(View.GONE);
						findViewById(AppResources.IdResources.client_certificate_header).setVisibility(View.GONE);
						findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(View.GONE);
					}

					// Each keystroke cancels the pending check, so a lookup runs only after the
					// typing pauses.
					uiHandler.removeCallbacksAndMessages(uiHandler);

					// check again quickly if the last address was invalid, otherwise wait for the user to finish typing
					uiHandler.postAtTime(hostLookupTask, //
							uiHandler, //
							SystemClock.uptimeMillis() + (invalidAddress ? 100 : 1500));
				}

			});
		}

		if (isLegacyAndroid)
		{
			// no client certificate selection on this device
			selectCertButton = (Button) findViewById(AppResources.IdResources.select_client_cert_button);
			// Legacy devices never show the certificate widgets, and removeCertButton stays
			// unbound.
			selectCertButton.setVisibility(View.GONE);
			findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(View.GONE);
			findViewById(AppResources.IdResources.client_certificate_header).setVisibility(View.GONE);

		}
		else
		{
			// hook up the client certificate buttons
			selectCertButton = (Button) findViewById(AppResources.IdResources.select_client_cert_button);
			// On a fresh start certAlias is null, so the label reads "none".
			selectCertButton.setText(TextUtils.isEmpty(certAlias) ? getString(AppResources.StringResources.ssl_client_certificate_none) : certAlias);
			removeCertButton = (ImageButton) findViewById(AppResources.IdResources.remove_client_cert_button);
			removeCertButton.setEnabled(!TextUtils.isEmpty(certAlias));
			removeCertButton.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log2.verbose(TAG, "on drop");
					// With the alias dropped, onOkClick falls back to anonymous unless both
					// username and password are filled in.
					certAlias = null;
					((Button) findViewById(AppResources.IdResources.select_client_cert_button)).setText(AppResources.StringResources.ssl_client_certificate_none);
					removeCertButton.setEnabled(false);

				}

			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder dialogBuilder = null;

		// Ids: 1 progress, 2, 3, 4 and 6 errors, 5 untrusted certificate.
		switch (id)
		{
		case 1:
			// progress

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(AppResources.StringResources.dlg_wait_for_verification));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling only interrupts the thread and closes the activity if a discovery
					// was started. Before that it only dismisses the dialog.
					if (loginThread != null)
					{
						loginThread.interrupt();
						finish();
					}
				}
			});

			return progressDialog;

		case 2:
		case 3:
		case 4:
		case 6:
			// error dialogs
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getString(AppResources.StringResources.dlg_error));
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			// The message depends on the id, through getErrorMessage.
			dialogBuilder.setMessage(getErrorMessage(id));
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});

			dialogBuilder.setNeutralButton(AppResources.StringResources.show_log, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// Reads the setup log fully into memory in 64 KiB chunks and shows it as a
						// bug notification with a send button.
						InputStream logInputStream = Log2.openLogFile(WebCalAuthenticatorActivity.this, "1-setup.log");

						ByteArrayOutputStream logOutputStream = new ByteArrayOutputStream();

						byte[] buffer = new byte[65536];
						int nread = logInputStream.read(buffer, 0, 65536);

						// read returns -1 at the end of the stream, which ends the loop.
						while (nread > 0)
						{
							logOutputStream.write(buffer, 0, nread);
							nread = logInputStream.read(buffer, 0, 65536);
						}
						logInputStream.close();

						BugNotification.Builder bugNotificationBuilder = new BugNotification.Builder(WebCalAuthenticatorActivity.this);
						bugNotificationBuilder.setTitle("Log " + "1-setup.log");
						bugNotificationBuilder.setMessage(logOutputStream.toString());
						bugNotificationBuilder.setForce(true);
						bugNotificationBuilder.setShowSendButton(true);
						bugNotificationBuilder.showNotification(false);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
			return dialogBuilder.create();

		case 5:
			// untrusted server certificate
			String serverCertificateDescription = (serverCertificate != null) ? describeCertificate(serverCertificate) : "Could not retrieve certificate.";
			AlertDialog sslErrorDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(AppResources.StringResources.dlg_warning))
					.setMessage(getString(AppResources.StringResources.dlg_ssl_error) + serverCertificateDescription)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Accepting swaps to the progress dialog, trusts and stores the
							// certificate, checks the host name and then reruns discovery.
							removeDialog(5);
							showDialog(1);

							trustedCertificate = serverCertificate;

							try
							{
								new TrustStore(WebCalAuthenticatorActivity.this).addCertificate(serverCertificate).save();
								try
								{
									// When the certificate does not match the entered host, host
									// name checks are turned off for the retry and for the
									// account.
									SSLSocketFactory.DEFAULT_VERIFIER.verify(Uri.parse(getServerUrl()).getHost(), serverCertificate);
								}
								catch (SSLException e)
								{
									noHostVerification = true;
								}
							}
							catch (KeyStoreException e)
							{
								e.printStackTrace();
							}
							catch (NoSuchAlgorithmException e)
							{
								e.printStackTrace();
							}
							catch (CertificateException e)
							{
								e.printStackTrace();
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}

							// The retry runs even if storing the certificate failed, because
							// trustedCertificate is already set and discovery adds it directly.
							startDiscovery(serverUrl);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// just close the dialog
						}

					}).create();

			return sslErrorDialog;

		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu offers the setup options and the about screen.
		getMenuInflater().inflate(AppResources.MenuResources.account_setup_menu, menu);

		return true;
	}

	public void onOkClick(View button)
	{
		// For existing accounts the URL and username from the intent are kept, and only the
		// password is read from the field.
		if (isNewAccount)
		{
			accountName = null;

			// collect all information from UI elements

			String uriString = getServerUrl();

			if (uriString == null)
			{

				Log2.verbose(TAG, "invalid url: " + uriString);
				// Dialog 6 reports an address that failed getServerUrl's pattern.
				showDialog(6);
				// invalid input
				return;
			}
			serverUrl = uriString;

			username = usernameField.getText().toString().trim();
		}
		password = passwordField.getText().toString();

		showDialog(1);

		// determine the authentication method
		boolean authenticate = ((CheckBox) findViewById(AppResources.IdResources.authenticate)).isChecked();

		if (authenticate)
		{
			// Example: a username with an empty password and no alias falls back to anonymous. Any
			// alias, or both a username and a password, selects "clientcert:".
			if (certAlias == null && (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)))
			{
				authTokenType = Uri.parse("anonymous:");
				secret = new AnonymousSecret(this);
			}
			else
			{
				authTokenType = Uri.parse("clientcert:");
				secret = new ClientCertSecret(this, username, password, certAlias, null);
			}
		}
		else
		{
			authTokenType = Uri.parse("anonymous:");
			secret = new AnonymousSecret(this);
		}

		// The discovery result arrives through uiHandler as a dialog or as the calendar selection.
		startDiscovery(serverUrl);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == AppResources.IdResources.account_setup_options)
		{
			// Request 3 returns the edited bundle to onActivityResult.
			Intent optionsIntent = new Intent(WebCalAuthenticatorActivity.this, SetupOptionsActivity.class);
			optionsIntent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", setupOptions);
			startActivityForResult(optionsIntent, 3);

			return true;
		}
		else if (item.getItemId() == AppResources.IdResources.about)
		{
			// Shows the bundled about.html asset in a dialog with a dismiss button.
			InfoBuilder infoBuilder = new InfoBuilder(this);
			infoBuilder.enableDialogTheme();
			infoBuilder.addContent(InfoBuilder.ContentBuilder.forAsset("about.html"));
			infoBuilder.addButton(InfoBuilder.ButtonBuilder.forTitleId(AppResources.StringResources.dismiss));
			infoBuilder.show();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("NewApi")
	public void onPickClientCert(View button)
	{
		// The host and port are passed to the system chooser as hints. Without a usable URL, the
		// host stays null and the port stays -1.
		String url = getServerUrl();
		int port = -1;
		// Cleared before the chooser opens. If the user cancels, the callback delivers null.
		certAlias = null;
		if (url != null)
		{
			Uri serverUri = Uri.parse(url);
			url = serverUri.getHost();
			port = serverUri.getPort();

		}

		KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback()
		{

			@Override
			public void alias(String alias)
			{
				certAlias = alias;
				// The callback may come on another thread, so the views are updated through
				// uiHandler.
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						selectCertButton.setText(TextUtils.isEmpty(certAlias) ? getString(AppResources.StringResources.ssl_client_certificate_none) : certAlias);
						removeCertButton.setEnabled(!TextUtils.isEmpty(certAlias));
					}
				});
			}
		}, new String[] { "RSA" }, null, url, port, null);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The keys mirror onSaveInstanceState. An absent options bundle falls back to an empty
		// one.
		setupOptions = savedInstanceState.getBundle("_options");
		if (setupOptions == null)
		{
			setupOptions = new Bundle();
		}

		urls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		colors = savedInstanceState.getIntegerArrayList("_colors");
		summaries = savedInstanceState.getStringArrayList("_descriptions");
		selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		username = savedInstanceState.getString("_user");
		password = savedInstanceState.getString("_pass");
		serverUrl = savedInstanceState.getString("murl");
		// The resource is restored so that onUnauthorized and finishLogin5 can use it after a
		// recreate.
		calendarResource = (AbstractCalendarResource) savedInstanceState.getParcelable("_caldata");
		updateColorsOrNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		certAlias = savedInstanceState.getString("_alias");
		accountName = savedInstanceState.getString("_accountname");
		authTokenType = (Uri) savedInstanceState.getParcelable("_authtokentype");
		authToken = (AuthToken) savedInstanceState.getParcelable("_authtoken");
		noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
		// Unparcelled secrets need this context before use.
		if (authToken != null)
		{
			authToken.initialize(this);
		}
		secret = (StoredSecret) savedInstanceState.getParcelable("_secret");
		if (secret != null)
		{
			secret.initialize(this);
		}
		// "_cert" is written only when a certificate was accepted.
		trustedCertificate = CertificateCodec.decode(savedInstanceState.getString("_cert"));

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves everything the setup flow needs to resume: lists, credentials, the loaded
		// resource, the secret and the trust decisions.
		outState.putBundle("_options", setupOptions);
		outState.putStringArrayList("_urls", urls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", colors);
		outState.putStringArrayList("_descriptions", summaries);
		outState.putIntegerArrayList("_selected", selectedKeys);
		outState.putString("murl", serverUrl);
		outState.putString("_user", username);
		outState.putString("_pass", password);
		outState.putParcelable("_caldata", (Parcelable) calendarResource);
		outState.putBoolean("_update_color_or_names", updateColorsOrNames);
		outState.putBoolean("_noHostVerification", noHostVerification);
		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);
		outState.putString("_alias", certAlias);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_authtokentype", authTokenType);
		if (trustedCertificate != null)
		{
			// Stored in the same text encoding that finishLogin5 writes to the account's CERT user
			// data.
			outState.putString("_cert", CertificateCodec.encode(trustedCertificate));
		}
	}

}
