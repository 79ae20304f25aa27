/*
 * Sets up an OAuth2-authorized CalDAV account. onCreate builds an OAuth client and opens an
 * authorization page, whose grant comes back through a broadcast cage to onPigeonReturn. A
 * background thread trades the grant for tokens. discoverCalendars then lists calendars on another
 * thread and posts each outcome to the main thread through mainHandler. The user picks calendars
 * and, when needed, an account name in child activities whose results arrive in onActivityResult.
 * finishLogin3 then writes the account, its settings and its sync setup, and SaveCalendarsTask
 * stores the chosen calendars. Discovery results live in parallel lists that are shared between
 * threads and kept across recreation through the saved instance state.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretProvider;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.info.InfoBuilder;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.caldav.lib.R;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.Privileged;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.o.d.ParameterType;
import org.dmfs.o.EncodedQuery;
import org.dmfs.oauth2.a.e_2;
import org.dmfs.oauth2.a.IssuedTokens;
import org.dmfs.oauth2.a.Client;
import org.dmfs.oauth2.a.TokenRequest;
import org.dmfs.oauth2.a.InteractiveGrant;
import org.dmfs.oauth2.a.Scope;
import org.dmfs.oauth2.android.ClientFactory;
import org.dmfs.sync2.PeriodicSyncHelper;
import org.dmfs.tasks.TaskListStore;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webcal.WebCalResource;

/**
 * Authenticator of CalDAV service; obtains an OAuth2 grant and tries to discover calendars after verification of the credentials.
 *
 */
public class NewOAuthAuthenticatorActivity extends FragmentActivity implements org.dmfs.pigeonpost.Cage.a_3
{
	/**
	 * Setup options bundle. It is filled from the "defaults" extra on first creation, replaced by
	 * the options screen result (request code 3) and restored from saved state. Flag values are
	 * strings read with Boolean.parseBoolean, so any text other than "true" (ignoring case) counts
	 * as false. discoverCalendars and finishLogin3 dereference it, so it must be non-null before
	 * either runs.
	 */
	private Bundle options;
	/**
	 * Logging tag.
	 */
	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * Array of preset colors which are assigned to calendars unless the server has specified another color.
	 */
	public static final int calendarColors[] = { 0xffc00000, 0xff00c000, 0xff0000c0, 0xffc0c000, 0xff00c0c0, 0xffc000c0, 0xff804000, 0xff008040, 0xff400080,
			0xff800040, 0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080, 0xffff0000, 0xff00ff00, 0xff0000ff,
			0xffff8000, 0xff80ff00, 0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };

	/**
	 * The login name (or user name).
	 */
	private String username;

	/**
	 * The URL to the group principals (aka address books).
	 */
	private String addressBookUrl;

	/**
	 * The base URL.
	 */
	private String serverUrl;

	/**
	 * The name of the account.
	 */
	private String accountName;

	/**
	 * List of addressbooks. This is a Bundle to be able to store the data as serializable data.
	 */
	private Bundle addressBooks;

	/**
	 * The CardDAV URL taken from the defaults.
	 */
	@SuppressWarnings("unused")
	private String carddavUrl;

	/**
	 * An alias for the account, if the name is not suitable.
	 */
	private String alias;

	/**
	 * The account name/type for this account
	 */
	private String baseAccountName;

	/**
	 * The list of calendars.
	 */
	private List<AbstractCalendarResource> calendars;

	/**
	 * The list of names for those calendars.
	 */
	private ArrayList<String> calendarNames = new ArrayList<String>();

	/**
	 * The list of URLs for those calendars.
	 */
	private ArrayList<String> calendarUrls = new ArrayList<String>();

	/**
	 * The list of URLs for the address books.
	 */
	private ArrayList<String> addressBookUrls = new ArrayList<String>();

	/**
	 * The list of calendar descriptions for those calendars.
	 */
	private ArrayList<String> calendarDescriptions = new ArrayList<String>();

	/**
	 * The list of all calendars to be selected by default.
	 */
	private ArrayList<Integer> selectedCalendars = new ArrayList<Integer>();

	/**
	 * The list of all calendar colors.
	 */
	private ArrayList<Integer> calendarColorList = new ArrayList<Integer>();

	/**
	 * The set up thread used to find resources.
	 */
	private Thread discoveryThread = null;

	/**
	 * The <code>AccountManager</code> use to update the account data.
	 */
	private AccountManager accountManager;

	/**
	 * The <code>Handler</code> for the main thread.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * <code>true</code> if no account name was passed in, i.e. a new account is to be created.
	 */
	private boolean newAccount;

	/**
	 * A flag indicating whether the server says we're read-only.
	 */
	private boolean readOnly = false;

	/**
	 * Synchronize calendar colors and names?
	 */
	private boolean syncColorsAndNames = true;

	/**
	 * To store a trusted certificate in case of SSL error.
	 */
	private X509Certificate trustedCertificate = null;

	/**
	 * To temporarily store the certificate for the dialog.
	 */
	private X509Certificate sslCertificate;

	/**
	 * To store the state of "no hostname verification"
	 */
	private boolean noHostnameVerification = false;

	/**
	 * The URL of the Calendar home set we resolved.
	 */
	private String homeSetUrl = null;

	/**
	 * Writes the discovered calendars into the local calendar and task-list stores off the main
	 * thread. It reads the activity's parallel lists by index, so calendars, calendarNames and
	 * calendarColorList must have matching length and order. selectedCalendars holds indexes into
	 * them. finishLogin3 starts it only for a newly added account whose name did not collide with
	 * an existing one.
	 */
	private final class SaveCalendarsTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Its context is passed to the stores and to WebCalResource.save; being a non-static inner
		 * class, the task also reads the outer instance's fields directly.
		 */
		private NewOAuthAuthenticatorActivity activity;


		public SaveCalendarsTask(NewOAuthAuthenticatorActivity activity)
		{
			this.activity = activity;
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			// Each flag is checked once per run, so the loop and the final flush or commit agree.
			// taskListStore stays null without a tasks provider, and every use of it is guarded by
			// this flag.
			boolean tasklistSyncAvailable = AuthenticatorActivity.isTasksProviderInstalled(this.activity);
			boolean calendarSyncAvailable = AuthenticatorActivity.isCalendarSyncAvailable(this.activity);
			String tasksAuthority = AuthenticatorActivity.getTasksAuthority(NewOAuthAuthenticatorActivity.this);

			CalendarStore calendarStore = new CalendarStore(activity, accountName, getString(R.string.account_type));
			TaskListStore taskListStore = tasklistSyncAvailable ? new TaskListStore(activity, accountName, getString(R.string.account_type),
				tasksAuthority) : null;

			for (int i = 0; i < calendars.size(); ++i)
			{
				AbstractCalendarResource calendar = calendars.get(i);
				// The stored URL starts as the resource URI string; resources that are neither
				// CalDAV nor webcal keep it unchanged.
				String url = calendar.getUri().toString();
				boolean readonly = true;
				if (calendar instanceof CalDavCalendarResource)
				{
					CalDavCalendarResource dav = (CalDavCalendarResource) calendar;
					url = "caldav" + url.substring(4);
					// A DAV collection is writable if the server granted any one of write,
					// write-content, all or write-ACL. With none of these it is stored read-only.
					readonly = !(dav.hasPrivilege(Privileged.Privilege.write) || dav.hasPrivilege(Privileged.Privilege.write_content)
						|| dav.hasPrivilege(Privileged.Privilege.all) || dav.hasPrivilege(Privileged.Privilege.write_acl));
				}
				else if (calendar instanceof WebCalResource)
				{
					WebCalResource webcal = (WebCalResource) calendar;
					url = "webcal" + url.substring(4);
					webcal.save(this.activity);
					readonly = true;
				}
				else
				{
					// Resources of any other type are stored as writable.
					readonly = false;
				}

				// A collection becomes a calendar if the platform calendar provider is usable and
				// the collection carries events or time zones. Its selected flag is whether its
				// index appears in selectedCalendars.
				if (calendarSyncAvailable
					&& (calendar.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT) || calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE)))
				{
					calendarStore.insertCalendarWithOptions(calendarNames.get(i), url, calendarColorList.get(i), selectedCalendars.contains(i), readonly);
				}

				// Task lists take collections with to-dos or time zones but never subscriptions. A
				// collection that declares time zones only therefore lands in both stores when
				// both are available.
				if (tasklistSyncAvailable
					&& (calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTODO) || calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
					&& !(calendar instanceof WebCalResource))
				{
					taskListStore.insertList(calendarNames.get(i), url, calendarColorList.get(i), selectedCalendars.contains(i));
				}
			}

			// Pending calendar batches are flushed and task-list changes committed once, after the
			// loop, and only for stores that exist.
			if (calendarSyncAvailable)
			{
				calendarStore.flushPendingBatches();
			}
			if (tasklistSyncAvailable)
			{
				taskListStore.commitChanges();
			}

			return null;
		}
	}

	/**
	 * A request factory to be used when authenticating with OAuth2.
	 *
	 */
	private final static class OAuthRequestFactory implements ClientFactory
	{
		/**
		 * Endpoint and credential values are kept as plain strings, so a new client can be built
		 * from them on every call of a(Context).
		 */
		private final String clientId;
		private final String clientSecret;
		private final String resourceUrl;
		private final String authorizationUrl;
		private final String tokenUrl;


		/**
		 * The authorization and token URL fields are computed once here from the provider for the
		 * request URI. Each is stored with toASCIIString, which percent-escapes non-ASCII
		 * characters.
		 */
		public OAuthRequestFactory(org.dmfs.oauth2.f_2 provider, URI request, String clientId, String clientSecret, String resource)
		{
			this.clientId = clientId;
			this.clientSecret = clientSecret;
			this.resourceUrl = resource;
			this.authorizationUrl = provider.b(request).a().toASCIIString();
			this.tokenUrl = provider.b(request).b().toASCIIString();
		}


		/**
		 * Builds a new BasicClient on each call from the stored strings. URI.create throws
		 * IllegalArgumentException if a stored URL is not a valid URI. onCreate calls this once
		 * and keeps the result in oauthRequest.
		 */
		@Override
		public Client a(Context context)
		{
			return new org.dmfs.oauth2.a.BasicClient(new org.dmfs.oauth2.a.OAuth2Provider(URI.create(authorizationUrl), URI.create(tokenUrl), new org.dmfs.p.b_2(1, 0, 3600)),
				new e_2(clientId, clientSecret), new org.dmfs.o.h.ParsedUri(new org.dmfs.o.b.EncodedUri(resourceUrl)));
		}
	}


	/**
	 * Generate certificate details.
	 *
	 * @param cert
	 *            The certificate.
	 * @return The details of the certificate, human readable.
	 */
	private String certificateDetails(X509Certificate cert)
	{
		// Gives "" for a null certificate. Otherwise it gives the subject CN, the issuer CN and
		// the SHA-1 fingerprint, each after its localized label and separated by blank lines.
		return cert != null ? getString(R.string.ssl_subject) + commonName(cert.getSubjectX500Principal()) + "\n\n" + getString(R.string.ssl_issuer)
			+ commonName(cert.getIssuerX500Principal()) + "\n\n" + getString(R.string.ssl_sha1_fingerprint) + sha1Fingerprint(cert) : "";
	}


	/**
	 * Extracts the common name (aka CN) from an X500 principal.
	 *
	 * @param principal
	 *            The principal to extract the CN from.
	 * @return The CN of the principal.
	 */
	private String commonName(X500Principal principal)
	{
		// getName() returns the RFC 2253 form, whose components are joined by commas without
		// spaces. A plain split on "," therefore yields each attribute with its key at the start.
		String name = principal.getName();
		String cn = "";
		String[] components = name.split(",");
		for (String component : components)
		{
			// Only the three listed spellings of the key match. Every match is appended, so
			// "CN=a,OU=x,CN=b" yields "ab", and a name without a CN yields "".
			if (component.startsWith("CN=") || component.startsWith("cn=") || component.startsWith("Cn="))
			{
				cn = cn + component.substring(3);
			}
		}
		return cn;
	}


	/**
	 * Create a service details provider from the class name given in the resources.
	 *
	 * @param context
	 *            A {@link Context}.
	 * @return A new service details provider instance.
	 */
	private static org.dmfs.oauth2.f_2 createServiceDetailsProvider(Context context)
	{
		// The provider class name comes from a string resource. The class is instantiated
		// reflectively through its public no-argument constructor, then bound to the context
		// through withEndpointBase.
		String className = context.getString(R.string.org_dmfs_android_authenticator_oauth2_service_details_provider);
		try
		{
			return ((org.dmfs.oauth2.f_2) Class.forName(className).newInstance()).withEndpointBase(context);
		}
		catch (InstantiationException e)
		{
			// Each of the three reflection failures is rethrown unchecked with the same message,
			// so onCreate stops at once when the resource names an unusable class.
			throw new IllegalArgumentException("can't instanciate OAuth2ServiceDetailsProvider", e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException("can't instanciate OAuth2ServiceDetailsProvider", e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("can't instanciate OAuth2ServiceDetailsProvider", e);
		}

	}


	/**
	 * IPv4 address pattern to strip leading zeros.
	 */
	private static final Pattern ipv4Pattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");

	/**
	 * Pattern to match mailto: calendar user addresses.
	 */
	private static final Pattern mailtoPattern = Pattern.compile("mailto:(.*)");


	/**
	 * Checks if an account with given name exists.
	 *
	 * @param accountName
	 *            The name of the account to check for.
	 * @param type
	 *            The account type.
	 * @return Whether the account exists.
	 */
	private boolean accountExists(String accountName, String type)
	{
		// Compares names exactly and case-sensitively against every account of the given type;
		// returns false when there are none.
		Account[] accounts = this.accountManager.getAccountsByType(type);

		for (Account a : accounts)
		{
			if (a.name.equals(accountName))
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Generate fingerprint.
	 *
	 * @param cert
	 *            The certificate
	 * @return The SHA1-fingerprint of the certificate as String.
	 */
	private String sha1Fingerprint(X509Certificate cert)
	{
		try
		{
			// Digests the DER encoding and renders it as hex bytes joined by ":". Any failure
			// yields "", so the certificate dialog can still be built.
			return CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e1)
		{
			return "";
		}
	}


	/**
	 * Return the appropriate error message.
	 *
	 * @param id
	 *            The error id.
	 * @return The error message as String. Might return <code>null</code>.
	 */
	private String errorMessage(int id)
	{
		// Maps dialog ids to message resources: 2 network, 3 login, 4 CalDAV (used when no
		// calendars are found) and 6 invalid address. Any other id, such as 1 or 5, gives null,
		// and the alert then has no message text.
		int msg_id = 0;
		switch (id)
		{
			case 2:
				msg_id = R.string.dlg_network_error;
				break;
			case 3:
				msg_id = R.string.dlg_login_error;
				break;
			case 4:
				msg_id = R.string.dlg_caldav_error;
				break;
			case 6:
				msg_id = R.string.dlg_invalid_address;
				break;
		}
		return msg_id != 0 ? getString(msg_id) : null;
	}


	/**
	 * Calls {@link NewOAuthAuthenticatorActivity#finishLogin3()}, asking for an account name first if required.
	 */
	private void onLoginSucceeded()
	{
		// Closes the progress dialog that onActivityResult showed just before calling this method.
		removeDialog(1);
		Log2.info(TAG, "login succeded");

		// serverUrl must parse as a URI here; its host is used by the last fallback below.
		URI role = URI.create(serverUrl);

		// derive a default account name from the user name
		if (TextUtils.isEmpty(accountName))
		{
			// Order of choice: a username containing "@" is kept as is; else the configured auto
			// domain is appended; else the server host is appended. Example: username "user", an
			// empty auto-domain resource and server host "h" give "user@h". A mailto: name found
			// during discovery is non-empty and skips this step.
			accountName = username.contains("@") ? username :
				!TextUtils.isEmpty(getString(R.string.account_name_auto_domain)) ? username + "@" + getString(R.string.account_name_auto_domain) :
					username + "@" + role.getHost();
		}

		// The name screen appears when automatic naming is switched off by resource, or when more
		// than one address book is held. Otherwise the derived name is used directly.
		if ((!Boolean.parseBoolean(getString(R.string.auto_account_name)) || addressBooks != null && addressBooks.size() > 1))
		{
			Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", getString(R.string.account_type));
			intent.putExtra("rw", false);
			intent.putExtra("romessage", readOnly);
			// Its result returns as request code 1 in onActivityResult, which reads back "aname"
			// and "rw".
			startActivityForResult(intent, 1);
		}
		else
		{
			// Automatic naming never overwrites an account. When the name is already taken, a
			// toast is shown and the activity ends without creating anything.
			if (!accountExists(accountName, getString(R.string.account_type)))
			{
				this.finishLogin3();
			}
			else
			{
				Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}


	/**
	 * Show error dialog for network errors.
	 */
	private void showNetworkErrorDialog()
	{
		try
		{
			// Any exception from the dialog calls is swallowed, so it cannot escape the Runnable
			// that the discovery thread posted.
			removeDialog(1);
			showDialog(2);
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Show error dialog for SSL problems. The user decides whether to trust that certificate or not.
	 */
	private void showSslWarningDialog()
	{
		try
		{
			// Managed dialogs are cached per id. Removing 5 first makes onCreateDialog rebuild it
			// with the current sslCertificate instead of reusing text built for an earlier
			// certificate.
			removeDialog(1);
			removeDialog(5);
			showDialog(5);
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Show error dialog for generic login errors like wrong login/password.
	 */
	private void showAuthFailedDialog()
	{
		try
		{
			removeDialog(1);
			Log2.info(TAG, "unauthorized");
			// For an existing account the failure is not shown. finishLogin3 runs instead and, for
			// such an account, only replaces the stored password with the secret.
			if (!newAccount)
			{
				this.finishLogin3();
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


	/**
	 * Display a list of all calendars found for the user to select those to be automatically synced.
	 */
	private void showCalendarSelection()
	{
		// With an empty list nothing happens. Callers reach this only after filtering left at
		// least one calendar, or after the name screen was cancelled.
		if (calendars.size() > 0)
		{
			removeDialog(1);
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(R.string.select_calendar));
			intent.putExtra("back", getString(R.string.back));
			// The button reads "finish" exactly when onLoginSucceeded will skip the name screen;
			// both use the same resource and address-book condition.
			intent.putExtra("next", getString(Boolean.parseBoolean(getString(R.string.auto_account_name))
				&& (addressBooks == null || addressBooks.size() < 2) ? R.string.account_name_finish : R.string.next));
			intent.putExtra("multiselect", true);
			intent.putExtra("allowmodify", true);
			intent.putExtra("editcolor", true);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", true);
			// At least one calendar must stay selected. The result returns as request code 2,
			// carrying "names", "keys", "colors" and "changed_color_or_name".
			intent.putExtra("minsel", 1);
			intent.putExtra("select_all", Boolean.parseBoolean(getString(R.string.wizard_select_all_calendars)));
			intent.putStringArrayListExtra("names", calendarNames);
			intent.putIntegerArrayListExtra("keys", selectedCalendars);
			intent.putIntegerArrayListExtra("colors", calendarColorList);
			intent.putStringArrayListExtra("summaries", calendarDescriptions);
			startActivityForResult(intent, 2);
		}
	}


	/**
	 * Show error dialog. No calendars were found at all.
	 */
	private void showCalendarNotFoundDialog()
	{
		try
		{
			removeDialog(1);
			showDialog(4);
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Discover all calendars supported by this server and get their properties.
	 *
	 * @param url
	 *            The user's calendar home URL as string.
	 */
	public void discoverCalendars(final String url)
	{
		// Precondition: tokenResult and serviceUri must already be set, as onGrantReceived and
		// onCreate do, because the secret and token are built from them. The thread writes the
		// shared calendar lists, homeSetUrl and accountName. Every UI step is posted to
		// mainHandler, since dialogs and activities must be started on the main thread.
		discoveryThread = new Thread()
		{
			public void run()
			{
				try
				{
					// Writes the "1-setup" log that the "show log" button of the error dialogs
					// reads later. A failure to open it is only logged, and discovery continues.
					Log2.open(NewOAuthAuthenticatorActivity.this, "1-setup", false);
					Log2.setLogLevel(1);
					Log2.setFileLogLevel(2);
					Log2.info(TAG, "calendar discovery log:");
				}
				catch (IOException e1)
				{
					Log2.error(TAG, "couldn't open log file", e1);
				}
				boolean tasksAvailable = AuthenticatorActivity.isTasksProviderInstalled(NewOAuthAuthenticatorActivity.this);
				boolean calendarSyncAvailable = AuthenticatorActivity.isCalendarSyncAvailable(NewOAuthAuthenticatorActivity.this);
				CalDavClient client = new CalDavClient(NewOAuthAuthenticatorActivity.this, url);
				// The value 300 is passed as is; its unit is whatever
				// CalDavClient.setSocketTimeout defines.
				client.setSocketTimeout(300);

				// The option is a string, so only "true" (ignoring case) selects the fixed
				// alternative user-agent string instead of the resource default.
				if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
				{
					client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
				}
				else
				{
					client.setUserAgent(getString(R.string.default_user_agent), new UserAgentInfo(getApplicationContext()));
				}

				// Set when the user accepts the certificate warning; on that retry the accepted
				// certificate is added to the client's trusted certificates.
				if (trustedCertificate != null)
				{
					client.addTrustedCertificate(trustedCertificate);
				}

				try
				{
					// Secret and token are kept in fields because finishLogin3 stores them in the
					// account and onSaveInstanceState preserves them.
					secret = new OAuth2Secret(NewOAuthAuthenticatorActivity.this, tokenResult.b().toString(), serviceUri.getSchemeSpecificPart(), null);
					authToken = new OAuth2AuthToken(getApplicationContext(), tokenResult.a().toString(), Long.valueOf(tokenResult.c().e()), null, null);
					// The secret loader registered for the service URI supplies server settings
					// that act both as request interceptor and as auth scheme. A SecretException
					// thrown here is reported as an authentication failure.
					ServerSettings authenticationMethod = ((SecretProvider) SecretStore.forType(NewOAuthAuthenticatorActivity.this, serviceUri.toString())
						.getLoader(NewOAuthAuthenticatorActivity.this, authToken)).getServerSettings(NewOAuthAuthenticatorActivity.this);

					// Restored from saved state; when true, the client accepts any hostname for
					// the server certificate.
					if (noHostnameVerification)
					{
						client.setHostnameVerifier(new AllowAllHostnameVerifier());
					}
					client.setKeyStore(new TrustStore(NewOAuthAuthenticatorActivity.this).keyStore);
					client.addRequestInterceptor(authenticationMethod);
					client.setAuthScheme(authenticationMethod.getAuthScheme(), true);

					// older platforms need the trusted certificate to be added again
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && trustedCertificate != null)
					{
						client.addTrustedCertificate(trustedCertificate);
					}

					// check wizard header, if given
					if (!checkWizardHeader(client))
					{
						// A missing wizard header is reported the same way as finding no
						// calendars.
						mainHandler.post(new Runnable()
						{
							public void run()
							{
								showCalendarNotFoundDialog();
							}
						});
					}
					else
					{
						// Searches from the path part of url; the result may be null, which is
						// handled below.
						calendars = client.findCalendars(URI.create(url).getRawPath());

						// remember the first principal URL
						List<String> principals = client.getPrincipalUrls();
						// homeSetUrl keeps the first principal URL the client reports, if there is
						// one.
						if (principals != null && principals.size() > 0)
						{
							homeSetUrl = principals.get(0);
						}

						if (calendars == null)
						{
							Log2.debug(TAG, "no calendars found!");
						}

						// use the first mailto: collection URL as account name
						Set<String> shortnames = client.getCollectionUrls();

						// The first collection URL, in set iteration order, that matches
						// "mailto:..." becomes the account name after URL decoding. For example,
						// "mailto:user%40h" gives "user@h". This replaces any name that came with
						// the intent.
						if (shortnames != null)
						{
							for (String shortname : shortnames)
							{
								Matcher m = mailtoPattern.matcher(shortname);
								if (m.matches())
								{
									String name = m.group(1);
									name = URLDecoder.decode(name);
									accountName = name;
									break;
								}
							}
						}

						// Unusable calendars are collected here and removed after the loop;
						// removing from a list while a for-each loop iterates over it throws
						// ConcurrentModificationException.
						final List<AbstractCalendarResource> toRemove = new ArrayList<AbstractCalendarResource>(16);
						if (calendars != null && calendars.size() > 0)
						{
							// The lists are cleared so that a retry after the certificate dialog
							// does not append to an earlier attempt's results.
							calendarNames.clear();
							calendarDescriptions.clear();
							calendarUrls.clear();
							selectedCalendars.clear();
							calendarColorList.clear();

							// Random start index into the 27 preset colors, so calendars without a
							// server color do not always begin with the same preset.
							int rotate = (int) (Math.random() * calendarColors.length);
							for (AbstractCalendarResource calendar : calendars)
							{
								Log2.debug(TAG, "found calendar at " + calendar.getDisplayName() + " name: " + calendar.getUri().toString());

								// A calendar is kept if it has to-dos and a tasks provider exists,
								// or has events and calendar sync is available, or declares time
								// zones. A skipped calendar adds no list entries, so the parallel
								// lists stay index-aligned with the filtered calendars.
								if ((!calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTODO) || !tasksAvailable)
									&& (!calendar.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT) || !calendarSyncAvailable)
									&& !calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
								{
									toRemove.add(calendar);
									continue;
								}

								// The URI path serves as the description and is shown as the
								// summary in the selection screen.
								calendarDescriptions.add(calendar.getUri().getPath());
								calendarUrls.add(calendar.getUri().toString());
								calendarNames.add(calendar.getDisplayName());

								// Server colors are kept. Otherwise the next preset is used and
								// written back into the resource, so saving uses the same color.
								// Example with rotate 26: the first uncolored calendar gets preset
								// 26, and the next one wraps to preset 0.
								Integer color = calendar.getColor();
								if (color != null)
								{
									calendarColorList.add(color);
								}
								else
								{
									calendarColorList.add(calendarColors[rotate]);
									calendar.setColor(calendarColors[rotate]);
									rotate++;
									rotate = rotate % calendarColors.length;
								}
							}

							calendars.removeAll(toRemove);

							// If filtering removed every collection, the not-found dialog is shown
							// instead of the selection.
							if (calendars.size() > 0)
							{
								mainHandler.post(new Runnable()
								{
									public void run()
									{
										showCalendarSelection();
									}
								});
							}
							else
							{
								Log2.error(TAG, "couldn't find calendars");
								mainHandler.post(new Runnable()
								{
									public void run()
									{
										showCalendarNotFoundDialog();
									}
								});
							}
						}
						else
						{
							mainHandler.post(new Runnable()
							{
								public void run()
								{
									showCalendarNotFoundDialog();
								}
							});
						}
					}
				}
				catch (ClientProtocolException e)
				{
					Log2.info(TAG, "protocol exception", e);
					mainHandler.post(new Runnable()
					{
						public void run()
						{
							showNetworkErrorDialog();
						}
					});
				}
				catch (SecretException e)
				{
					Log2.info(TAG, "authentication failed", e);
					mainHandler.post(new Runnable()
					{
						public void run()
						{
							showAuthFailedDialog();
						}
					});
				}
				catch (DavWrappedException e)
				{
					Log2.info(TAG, "authentication failed", e);
					mainHandler.post(new Runnable()
					{
						public void run()
						{
							showAuthFailedDialog();
						}
					});
				}
				catch (HostnameMismatchException e)
				{
					// The certificate carried by the exception is kept for the warning dialog.
					// Accepting it there makes it trusted on the next attempt.
					sslCertificate = e.getCertificate();
					mainHandler.post(new Runnable()
					{
						public void run()
						{
							showSslWarningDialog();
						}
					});
				}
				catch (SSLException e)
				{
					Log2.error(TAG, "ssl error", e);

					// Only the cause chain SSLException, then CertificateException, then
					// CertPathValidatorException with a certificate path leads to the warning
					// dialog. Any other shape is reported as a network error.
					Throwable t = e.getCause();
					if (t instanceof CertificateException)
					{
						Throwable tt = t.getCause();
						if (tt instanceof CertPathValidatorException)
						{
							CertPathValidatorException c = (CertPathValidatorException) tt;
							final CertPath certPath = c.getCertPath();
							if (certPath != null)
							{
								// A CertPath lists its certificates starting from the target, so
								// index 0 is the server's own certificate.
								sslCertificate = (X509Certificate) certPath.getCertificates().get(0);
								mainHandler.post(new Runnable()
								{
									public void run()
									{
										showSslWarningDialog();
									}
								});
							}
							else
							{
								mainHandler.post(new Runnable()
								{
									public void run()
									{
										showNetworkErrorDialog();
									}
								});
							}
						}
						else
						{
							mainHandler.post(new Runnable()
							{
								public void run()
								{
									showNetworkErrorDialog();
								}
							});
						}
					}
					else
					{
						mainHandler.post(new Runnable()
						{
							public void run()
							{
								showNetworkErrorDialog();
							}
						});
					}
				}
				catch (Exception e)
				{
					// Any other exception, runtime ones included, is reported as a network error.
					Log2.info(TAG, "can't find calendars", e);
					mainHandler.post(new Runnable()
					{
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
						// Runs after every outcome, so the log file is closed before the user can
						// open it from an error dialog.
						Log2.close();
					}
					catch (IOException e)
					{
						Log2.error(TAG, "couldn't close log file", e);
					}
				}
			}
		};

		discoveryThread.start();
	}


	/**
	 * isDestroyed needs API level 17; the annotation silences the lint warning for lower minimum
	 * levels.
	 */
	@SuppressLint("NewApi")
	public void onGrantReceived(final InteractiveGrant.a_2 grant)
	{
		// A grant that arrives after destruction is ignored. Each posted step checks again,
		// because the activity can be destroyed while the step waits.
		if (!this.isDestroyed())
		{
			// The progress dialog is posted with a 100 ms delay and skipped if the activity is
			// gone by then.
			this.mainHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					if (!isDestroyed())
					{
						showDialog(1);
					}
				}
			}, 100);

			try
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isDestroyed())
						{
							return;
						}

						InteractiveGrant.a_2 reAuth = grant;
						// The grant and the OAuth client built in onCreate together form the token
						// request.
						TokenRequest request = reAuth.a(oauthRequest);
						try
						{
							// The token exchange runs on this background thread. The two TimeUnit
							// values passed in are 5000 and 4000 milliseconds.
							tokenResult = request.a(new org.dmfs.g.f.d.b_2(
								new org.dmfs.g.h.a_2(new org.dmfs.g.h.a.a.a_2(new org.dmfs.g.h.a.a_2(), (int) TimeUnit.SECONDS.toMillis(5), (int) TimeUnit.SECONDS
									.toMillis(4))), new org.dmfs.g.f.d.a.a_2(5)));
						}
						catch (IOException | org.dmfs.g.e.c_2 | org.dmfs.http.exceptions.ProtocolException e)
						{
							// Any failure of the exchange ends the activity without a dialog, and
							// tokenResult stays unset.
							Log2.debug("taltevel", "Could not retrieve auth token", e);
							finish();
							return;
						}

						// tokenResult is assigned before this post, so discovery, started from the
						// main thread after 100 ms, can build the secret and token from it.
						mainHandler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (!isDestroyed())
								{
									discoverCalendars(serverUrl);
								}
							}
						}, 100);
					}
				}).start();
			}
			catch (Exception e)
			{
				// If the thread cannot be created or started, the activity simply finishes.
				finish();
			}
		}

	}


	/**
	 * Checks the response for the wizard header, if one is configured.
	 *
	 * @param client
	 *            The CalDAV client.
	 * @return Whether the wizard header was found in the response.
	 * @throws IOException
	 */
	public boolean checkWizardHeader(CalDavClient client) throws IOException, DavWrappedException
	{
		// An empty resource disables the check and returns true. Otherwise the result is true when
		// the client reports the configured header. If not, and throttleRequests() returns true,
		// the header is queried once more. The && binds tighter than ||, so the second query only
		// runs in that case.
		String wizardHeader = getString(R.string.wizard_check_header);
		return TextUtils.isEmpty(wizardHeader) ? true : client.getHeader(wizardHeader) != null || client.throttleRequests()
			&& client.getHeader(wizardHeader) != null;
	}


	/**
	 * Final stage: the account has been successfully verified, all calendars are discovered, now create account in android account manager.
	 */
	protected void finishLogin3()
	{
		Log2.info(TAG, "finishLogin()");

		boolean tasklistSyncAvailable = AuthenticatorActivity.isTasksProviderInstalled(this);
		boolean calendarSyncAvailable = AuthenticatorActivity.isCalendarSyncAvailable(this);
		String tasksAuthority = AuthenticatorActivity.getTasksAuthority(this);

		Account account;
		boolean multipleCalendars = false;
		// On a name collision, multipleCalendars becomes true and the name is wrapped. For
		// example, base B and name "user@h" give "B (user@h)". Such an account skips calendar
		// saving, and its sync is switched off below.
		if (accountExists(accountName, getString(R.string.account_type)))
		{
			multipleCalendars = true;
			accountName = baseAccountName + " (" + accountName + ")";
		}

		account = new Account(accountName, getString(R.string.account_type));
		Log2.info(TAG, "account created");

		// newAccount is true only when no account name came with the intent.
		if (newAccount)
		{
			Bundle data = new Bundle();
			Log2.info(TAG, "add account ");
			// addAccountExplicitly stores the secret string as the password and starts with empty
			// user data. Every setting below is stored as a string.
			accountManager.addAccountExplicitly(account, secret.toString(), data);
			accountManager.setUserData(account, "URL", serverUrl);
			accountManager
				.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0"
					: "");
			accountManager.setUserData(account, "HOST", serverUrl);
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			if (Boolean.parseBoolean(this.options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));

			if (trustedCertificate != null)
			{
				String encodedCertificate = CertificateCodec.encode(trustedCertificate);
				accountManager.setUserData(account, "CERT", encodedCertificate);
			}
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "long_term_sync_interval", getString(R.string.long_term_default_sync_interval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(R.string.sync_range_past_default));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(R.string.sync_range_future_default));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(R.string.long_term_sync_range_past_default));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(R.string.long_term_sync_range_future_default));
			// The service URI doubles as the auth token type, matching the setAuthToken call below
			// and the "_authtokentype" state key.
			accountManager.setUserData(account, "authtoken_type", serviceUri.toString());
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
			// The flag is written only as "false": either the user edited a name or color in the
			// selection screen, or the resource default is off. Otherwise the key stays absent.
			if (!syncColorsAndNames || !Boolean.parseBoolean(getString(R.string.sync_calendar_colors_and_names_default)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(R.string.sync_attendees_default));
			accountManager.setUserData(account, "address_book_url", addressBookUrl);
			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			accountManager.setUserData(account, "SYNCINTERVAL", getString(R.string.default_sync_interval));
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(R.string.default_socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "group_type", getString(R.string.group_type_default_value));

			if (trustedCertificate != null)
			{
				String encodedCertificate = CertificateCodec.encode(trustedCertificate);
				accountManager.setUserData(account, "CERT", encodedCertificate);
			}

			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");

			Log2.info(TAG, "add account");
			// The password is set again after the user data, and the OAuth access token is stored
			// under the service URI as its type.
			accountManager.setPassword(account, secret.toString());
			accountManager.setAuthToken(account, serviceUri.toString(), authToken.toString());

			if (!multipleCalendars)
			{
				// setup initial calendars and task lists
				new SaveCalendarsTask(this).execute();
			}
		}
		else
		{
			// For an existing account only the password is replaced by the new secret; its
			// settings and calendars are left as they were.
			accountManager.setPassword(account, secret.toString());
		}

		// setIsSyncable takes 1 for syncable, 0 for not syncable and a negative value for unknown.
		// With calendar sync available and no collision: automatic sync on, syncable 1. After a
		// collision: off and 0. Without calendar sync: off and -1.
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", calendarSyncAvailable && !multipleCalendars);
		ContentResolver.setIsSyncable(account, "com.android.calendar", calendarSyncAvailable ? multipleCalendars ? 0 : 1 : -1);

		// The tasks authority is only touched when a tasks provider is installed, so inside this
		// block the ternary takes the 0 or 1 branch.
		if (tasklistSyncAvailable)
		{
			ContentResolver.setSyncAutomatically(account, tasksAuthority, tasklistSyncAvailable && !multipleCalendars);
			ContentResolver.setIsSyncable(account, tasksAuthority, tasklistSyncAvailable ? multipleCalendars ? 0 : 1 : -1);
		}
		Log2.info(TAG, "set sync auto");

		// The result intent names the account and type for the caller; RESULT_OK is set just
		// before the activity finishes.
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));

		Bundle syncExtras = new Bundle();
		// Long.valueOf throws NumberFormatException if the interval resource is not numeric. The
		// first periodic sync gets an empty extras bundle. The long-term calendar sync, added only
		// when calendars were saved, carries "sync_window" set to "long_term".
		PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(R.string.default_sync_interval)), syncExtras);
		if (calendarSyncAvailable && !multipleCalendars)
		{
			syncExtras.putString("sync_window", "long_term");
			PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(R.string.long_term_default_sync_interval)), syncExtras, "com.android.calendar");
		}

		setResult(RESULT_OK, intent);
		Toast.makeText(this, getString(R.string.account_created), Toast.LENGTH_LONG).show();
		Log2.info(TAG, "finish");

		// A next-steps screen for the new account is launched before this activity finishes. Its
		// text lists account names built by the CardDAV authenticator helper.
		NextStepsActivity.launch(this, getString(R.string.next_steps_congrats),
			getString(R.string.next_steps_message, getString(R.string.app_name),
				org.dmfs.carddav.authenticator.AuthenticatorActivity.buildAccountNamesText(this, account)), account);
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Each result is logged to "1-setup2". If handling fails, the catch below posts that
			// log as a bug notification.
			Log2.open(this, "1-setup2", true);
			Log2.setLogLevel(1);
			Log2.setFileLogLevel(2);
			Log2.info(TAG, "activity result log:");
		}
		catch (IOException e1)
		{
			Log2.error(TAG, "couldn't open log file", e1);
		}
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Request codes: 1 is the account-name screen, 2 the calendar selection and 3 the
			// setup options.
			switch (requestCode)
			{
				case 1:
					if (resultCode == RESULT_OK)
					{
						// data is dereferenced here. A null data with RESULT_OK throws and lands
						// in the catch, which ends the activity.
						accountName = data.getStringExtra("aname");
						// Read-only stays set once discovery set it. Otherwise it follows the "rw"
						// extra, which counts as true when absent.
						readOnly = readOnly || data.getBooleanExtra("rw", true);
						finishLogin3();
					}
					else
					{
						// Cancelling the name screen goes back to calendar selection rather than
						// ending setup.
						this.showCalendarSelection();
					}
					break;
				case 2:
					if (resultCode == RESULT_OK)
					{
						// The user's edited names, selection indexes and colors replace the
						// discovery lists. calendars itself is unchanged, and SaveCalendarsTask
						// pairs the lists with it by index.
						calendarNames = data.getStringArrayListExtra("names");
						selectedCalendars = data.getIntegerArrayListExtra("keys");
						calendarColorList = data.getIntegerArrayListExtra("colors");
						syncColorsAndNames = !data.getBooleanExtra("changed_color_or_name", false);
						// Shown again because onLoginSucceeded starts by removing dialog 1.
						showDialog(1);
						onLoginSucceeded();
					}
					else
					{
						// Cancelling the calendar selection abandons the whole setup.
						finish();
					}
					break;
				case 3:
					if (resultCode == RESULT_OK)
					{
						// A cancelled options screen keeps the previous options.
						options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
					}
			}
		}
		catch (Exception e)
		{
			Log2.debug(TAG, "Exception", e);
			try
			{
				InputStream in = Log2.openLogFile(this, "1-setup2.log");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				// Copies the log in 64 KiB chunks; the loop ends when read returns -1 at end of
				// stream, or 0.
				int read = in.read(buffer, 0, 65536);
				while (read > 0)
				{
					bos.write(buffer, 0, read);
					read = in.read(buffer, 0, 65536);
				}
				in.close();

				// post the log contents as a bug notification
				BugNotification.Builder bugNotification = new BugNotification.Builder(this);
				bugNotification.setTitle("Log 1-setup2.log");
				bugNotification.setMessage(bos.toString());
				bugNotification.setForce(true);
				bugNotification.setShowSendButton(true);
				bugNotification.showNotification(false);
			}
			catch (IOException ie)
			{
				e.printStackTrace();
			}
			// Any failure while handling a result ends the activity, after the log has been
			// offered for sending.
			finish();
		}
		finally
		{
			try
			{
				Log2.close();
			}
			catch (IOException e)
			{
				Log2.error(TAG, "couldn't close log file", e);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.accountManager = AccountManager.get(this);

		Intent intent = getIntent();
		this.serverUrl = intent.getStringExtra("url");
		this.accountName = intent.getStringExtra("accountname");
		// Without an "accountname" extra a new account is created. With one, the flow
		// re-authorizes an existing account, which changes what showAuthFailedDialog and
		// finishLogin3 do.
		newAccount = this.accountName == null;
		// The intent data is the service URI. It must be non-null, because it is converted to a
		// string further down.
		this.serviceUri = intent.getData();
		Bundle defaults = intent.getBundleExtra("defaults");

		if (defaults != null)
		{
			String name = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(name))
			{
				this.setTitle(getString(R.string.login_title_generic, name));
			}

			if (defaults.containsKey("carddav"))
			{
				this.carddavUrl = defaults.getString("carddav");
				if (this.carddavUrl.startsWith("carddav"))
				{
					this.carddavUrl = "http" + this.carddavUrl.substring(7);
				}
			}
		}

		// All cookies are cleared before the authorization page loads, so no earlier web session
		// is sent with it. CookieSyncManager must exist before CookieManager is used on older
		// platform versions.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		org.dmfs.oauth2.f_2 provider = createServiceDetailsProvider(this);
		// Only on first creation. After recreation these fields come from onRestoreInstanceState,
		// which the platform calls after onCreate.
		if (savedInstanceState == null)
		{
			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				options = new Bundle();
			}

			// Missing keys are filled with string defaults. The end-date workaround falls back to
			// an "enforce_dtend" entry of the defaults before using the resource value.
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(R.string.wizard_preemptive_auth));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				options.putString("convergence_workaround",
					options.containsKey("enforce_dtend") ? options.getString("enforce_dtend") : getString(R.string.default_convergence_workaround));
			}
			username = intent.getStringExtra("username");
		}

		// The platform Uri is converted to java.net.URI for the provider lookups below.
		URI serviceUri = URI.create(this.serviceUri.toString());

		// The client id, client secret and resource URL come from the provider for the service
		// URI. The request URI is the intent's data string.
		this.oauthConfig = new OAuthRequestFactory(provider, URI.create(getIntent().getDataString()), provider.a(serviceUri).a(), provider
			.a(serviceUri).b(), provider.c(serviceUri).toString());
		this.oauthRequest = this.oauthConfig.a(this);
		// Created on every creation, so a grant sent under "grant-state" reaches onPigeonReturn of
		// the current instance.
		this.grantStateBroadcaster = new org.dmfs.pigeonpost.localbroadcast.LocalBroadcastCage<InteractiveGrant.a_2>(this, "grant-state", this);

		if (savedInstanceState == null)
		{
			// Started only on first creation; the page lives in the oauth2fragment container. The
			// scope is the first value of a query parameter of the service URI. The prompt is
			// "select_account" when the data string contains the provider text tested here, else
			// "login".
			org.dmfs.oauth2.android.AuthorizationPage oauthDialog = new org.dmfs.oauth2.android.AuthorizationPage(oauthConfig, new org.dmfs.oauth2.a.b.AuthorizationCodeGrant(oauthRequest,
				(Scope) new org.dmfs.o.d.a.FirstParameterValue<>(org.dmfs.oauth2.a.g.OAuth2Parameters.m,
					new org.dmfs.o.d.a.QueryParameters((EncodedQuery) new org.dmfs.o.h.ParsedUri(new org.dmfs.o.b.EncodedUri(this.serviceUri.toString())).e().c())).c(),
				new org.dmfs.o.d.c.Parameters(loginPrompt.a(getIntent().getDataString().contains("google") ? "select_account" : "login"))),
				R.id.oauth2fragment);
			// The page is handed this activity and the cage's value, through which its grant comes
			// back to onPigeonReturn.
			oauthDialog.a(this.grantStateBroadcaster.a()).a(this);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog ids: 1 is progress; 2, 3, 4 and 6 are errors whose text comes from errorMessage;
		// 5 is the certificate warning.
		switch (id)
		{
			case 1:
				// progress dialog
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.dlg_wait_for_verification));
				progress.setIndeterminate(true);
				// Not cancelable by the user, so the listener only runs if cancel() is called in
				// code. It then interrupts discovery and ends the activity.
				progress.setCancelable(false);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (discoveryThread != null)
						{
							discoveryThread.interrupt();
							finish();
						}
					}
				});
				return progress;

			case 3:
			case 2:
			case 4:
			case 6:
				// error dialogs
				return new AlertDialog.Builder(this).setTitle(getString(R.string.dlg_error)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(errorMessage(id))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).setNeutralButton(R.string.show_log, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// Reads the "1-setup" log written by discoverCalendars and posts
								// it as a forced bug notification with a send button. Read errors
								// are only printed.
								InputStream in = Log2.openLogFile(NewOAuthAuthenticatorActivity.this, "1-setup.log");
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buffer = new byte[65536];
								int read = in.read(buffer, 0, 65536);
								while (read > 0)
								{
									bos.write(buffer, 0, read);
									read = in.read(buffer, 0, 65536);
								}
								in.close();

								// post the log contents as a bug notification
								BugNotification.Builder bugNotification = new BugNotification.Builder(NewOAuthAuthenticatorActivity.this);
								bugNotification.setTitle("Log 1-setup.log");
								bugNotification.setMessage(bos.toString());
								bugNotification.setForce(true);
								bugNotification.setShowSendButton(true);
								bugNotification.showNotification(false);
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
					}).create();

			// The certificate text is fixed when the dialog is built. showSslWarningDialog removes
			// the cached dialog, so this case runs again for each new certificate.
			case 5:
				// SSL certificate warning
				String certDetails = sslCertificate != null ? certificateDetails(sslCertificate) : "Could not retrieve certificate.";
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.dlg_warning))
					.setMessage(getString(R.string.dlg_ssl_error) + certDetails).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Accepting trusts the shown certificate and reruns discovery behind
							// the progress dialog. The negative button only closes the dialog.
							removeDialog(5);
							showDialog(1);
							trustedCertificate = sslCertificate;
							discoverCalendars(serverUrl);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();
			default:
				return null;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.account_setup_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The options screen receives the current options and returns new ones as request code 3.
		if (item.getItemId() == R.id.account_setup_options)
		{
			Intent setupOptions = new Intent(this, SetupOptionsActivity.class);
			setupOptions.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(setupOptions, 3);
			return true;
		}
		else if (item.getItemId() == R.id.about)
		{
			// open "about" dialog
			InfoBuilder infoBuilder = new InfoBuilder(this);
			infoBuilder.enableDialogTheme();
			infoBuilder.addContent(InfoBuilder.ContentBuilder.forAsset("about.html"));
			infoBuilder.addButton(InfoBuilder.ButtonBuilder.forTitleId(R.string.dismiss));

			infoBuilder.show();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@SuppressLint("NewApi")
	@Override
	public void onPigeonReturn(Object value)
	{
		// Every value delivered through the cage is treated as an interactive grant and passed on.
		this.onGrantReceived((InteractiveGrant.a_2) value);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Every key read here must match onSaveInstanceState. options falls back to an empty
		// bundle.
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}

		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		addressBookUrls = savedInstanceState.getStringArrayList("_aburls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColorList = savedInstanceState.getIntegerArrayList("_colors");
		calendarDescriptions = savedInstanceState.getStringArrayList("_descriptions");
		selectedCalendars = savedInstanceState.getIntegerArrayList("_selected");
		username = savedInstanceState.getString("_user");
		serverUrl = savedInstanceState.getString("murl");
		addressBookUrl = savedInstanceState.getString("maburl");
		// The saved parcelable list is cast back to calendar resources.
		calendars = (List) savedInstanceState.getParcelableArrayList("_caldata");
		syncColorsAndNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		addressBooks = savedInstanceState.getBundle("_addressbooks");
		alias = savedInstanceState.getString("_alias");
		accountName = savedInstanceState.getString("_accountname");
		serviceUri = savedInstanceState.getParcelable("_authtokentype");
		authToken = savedInstanceState.getParcelable("_authtoken");
		noHostnameVerification = savedInstanceState.getBoolean("_noHostVerification");
		// Token and secret are bound to this activity through initialize after being unparcelled,
		// before finishLogin3 uses them.
		if (authToken != null)
		{
			authToken.initialize(this);
		}
		secret = savedInstanceState.getParcelable("_secret");
		if (secret != null)
		{
			secret.initialize(this);
		}
		// "_cert" is only present when a certificate was trusted before saving.
		trustedCertificate = CertificateCodec.decode(savedInstanceState.getString("_cert"));
	}

	/**
	 * Declares the OAuth "prompt" request parameter that onCreate sets on the authorization page.
	 */
	private final ParameterType<CharSequence> loginPrompt = new org.dmfs.o.d.d.BasicParameterType<>("prompt", org.dmfs.o.d.e.ValueTypes.a);
	/**
	 * Built in onCreate from oauthConfig and used for the token request in onGrantReceived.
	 */
	private Client oauthRequest;
	private ClientFactory oauthConfig;
	private Uri serviceUri;
	/**
	 * Receives grants for this activity; recreated in each onCreate.
	 */
	private org.dmfs.pigeonpost.Cage<InteractiveGrant.a_2> grantStateBroadcaster;
	private OAuth2Secret secret;
	private OAuth2AuthToken authToken;
	/**
	 * Written by the token thread in onGrantReceived and read by the discovery thread. It is not
	 * part of the saved instance state.
	 */
	private IssuedTokens tokenResult;


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys mirror onRestoreInstanceState. calendars is stored as a parcelable list, so its
		// resources must be Parcelable.
		outState.putBundle("_options", this.options);
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_aburls", addressBookUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColorList);
		outState.putStringArrayList("_descriptions", calendarDescriptions);
		outState.putIntegerArrayList("_selected", selectedCalendars);
		outState.putString("murl", serverUrl);
		outState.putString("maburl", addressBookUrl);
		outState.putString("_user", username);
		outState.putBoolean("_update_color_or_names", syncColorsAndNames);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putParcelableArrayList("_caldata", (ArrayList) calendars);
		outState.putString("_alias", alias);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_authtokentype", serviceUri);
		outState.putParcelable("_authtoken", authToken);
		outState.putBoolean("_noHostVerification", noHostnameVerification);
		outState.putParcelable("_secret", secret);
		// The trusted certificate is saved as an encoded string, and only when one is set.
		if (trustedCertificate != null)
		{
			String encodedCertificate = CertificateCodec.encode(trustedCertificate);
			outState.putString("_cert", encodedCertificate);
		}
	}
}
