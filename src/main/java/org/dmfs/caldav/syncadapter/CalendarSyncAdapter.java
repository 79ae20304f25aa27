/*
 * Synchronizes CalDAV and webcal calendars of an account with the local calendar store. doSync
 * reads the account's connection and range settings, sets the static options the entities read,
 * and, when due, runs syncCollections to add new server calendars. It then syncs the events of
 * each calendar marked for event sync through a Synchronator, with a client built by newClient or
 * a WebCalSource for webcal ids. Calendar sync ids keep a "caldav" or "webcal" prefix in place of
 * "http", and doSync turns them back into URLs before connecting.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.taltevel.api.model.ProviderService;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.syncutils.AccountResourceStore;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.calendarsync.CalendarResourceHolder;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.calendarsync.CalendarStore.CalendarInfo;
import org.dmfs.calendarsync.EventsSource;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.AppHeaderProvider;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavParseException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.properties.DavKeys;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.Privileged;
import org.dmfs.icalendar.VCalendarSource;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.sync.ActionDispatcher;
import org.dmfs.sync.Synchronator;
import org.dmfs.sync2.SyncAdapter;
import org.dmfs.text.tokens.TokenResolver;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.webcal.WebCalSource;


/**
 * A {@link SyncAdapter} that synchronizes the calendars of a CalDAV account with the local calendar provider: first the collections, then
 * the events of each synced calendar, as {@link TaskSyncAdapter} does for tasks.
 */
public class CalendarSyncAdapter extends SyncAdapter
{
	private final static String TAG = "org.dmfs.caldav.syncadapter.CalendarSyncAdapter";

	/**
	 * One day in milliseconds, 86,400,000; used for range limits and for the one-day interval
	 * between collection syncs.
	 */
	private final static long DAY = 24L * 60 * 60 * 1000;

	// base value for the number of entries handled in one sync run, divided by the reduce-sync-set factor
	private final static int defaultTimeout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120;

	/*
	 * Options of the running sync, read by the entities. They are set from the account's user data at the start of each sync.
	 */
	public static boolean specialDefaultReminders = false;
	public static boolean syncAttendees = true;
	/**
	 * readOptions assigns only syncAttendees, useEndTime, rethrowErrors, ADD_DEFAULT_ALARM,
	 * SUPPORTS_EXTENDED_PROPERTIES and CUSTOM_APP_PACKAGE; these statics are shared by every
	 * instance and must be set before the Synchronator runs.
	 */
	public static boolean FORCE_TENTATIVE_STATUS = false;
	public static boolean SUPPORTS_EXTENDED_PROPERTIES = false;
	public static String CUSTOM_APP_PACKAGE = null;
	public static boolean ORGANIZER_FROM_EVENT = true;
	public static boolean ADD_DEFAULT_ALARM = false;
	public static boolean skipZeroMinuteAlarms = false;
	public static boolean rethrowErrors = false;
	public static boolean strictMode = false;
	public static boolean useEndTime = false;


	public CalendarSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}


	/**
	 * Adds the calendars of the server that hold events and are not known yet.
	 */
	private void syncCollections(Account account, CalDavClient client, String url, CalendarStore store) throws Exception
	{
		// An empty result returns before the timestamp is written, so the next sync tries the
		// collection lookup again.
		List<AbstractCalendarResource> collections = client.findCalendars(URI.create(url).getRawPath());
		if (collections.isEmpty())
		{
			return;
		}
		Map<String, CalendarInfo> localCalendars = new HashMap<String, CalendarInfo>();
		for (CalendarInfo info : store.loadCalendars())
		{
			localCalendars.put(info.syncId, info);
		}
		// A random start index spreads the fallback colours; each calendar without a server colour
		// takes the next one and the index wraps, e.g. with 8 colours and a start of 7 the first
		// gets index 7, the next index 0.
		int colorStartIndex = (int) (Math.random() * AuthenticatorActivity.CALENDAR_COLORS.length);
		for (AbstractCalendarResource remoteCalendar : collections)
		{
			if (remoteCalendar == null || remoteCalendar instanceof WebCalResource)
			{
				continue;
			}
			String syncId = remoteCalendar.getUri().toString();
			if (remoteCalendar instanceof CalDavCalendarResource)
			{
				syncId = "caldav" + syncId.substring(4);
			}
			// A calendar already stored under either the prefixed or the plain URI is skipped; it
			// is checked before the component test, so existing calendars are kept even if they no
			// longer report VEVENT support.
			if (localCalendars.remove(syncId) != null || localCalendars.remove(remoteCalendar.getUri().toString()) != null)
			{
				continue;
			}
			if (!remoteCalendar.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT))
			{
				continue;
			}
			int color;
			if (remoteCalendar.getColor() != null)
			{
				color = remoteCalendar.getColor();
			}
			else
			{
				color = AuthenticatorActivity.CALENDAR_COLORS[colorStartIndex++];
				colorStartIndex %= AuthenticatorActivity.CALENDAR_COLORS.length;
			}
			Log2.v(TAG, "adding calendar " + syncId);
			store.insertCalendar(remoteCalendar.getDisplayName(), syncId, color, true);
		}
		store.flushPendingBatches();
		// Stored only after a lookup that found collections and threw nothing; doSync compares it
		// with the current time to decide whether another collection sync is due.
		accountManager.setUserData(account, "last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
	}


	/**
	 * Returns the time the given number of days (from the user data or else the default string) away from now, or <code>null</code> if
	 * the setting is not a positive number (no limit).
	 */
	private Time rangeLimit(Account account, String key, int defaultRes, int sign)
	{
		// The user data value wins over the resource default; a missing, unparsable, zero or
		// negative value yields null, meaning no limit on that side.
		String days = accountManager.getUserData(account, key);
		if (days == null)
		{
			days = context.getString(defaultRes);
		}
		try
		{
			long d = Long.parseLong(days);
			if (d <= 0)
			{
				return null;
			}
			Time result = new Time(Time.TIMEZONE_UTC);
			// sign is -1 for the past limit and 1 for the future limit, e.g. "30" with sign -1
			// gives now minus 30 days, in UTC.
			result.set(System.currentTimeMillis() + sign * d * DAY);
			return result;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	/**
	 * Sets the options the entities read from the account's user data.
	 */
	private void readOptions(Account account, CalendarStore store)
	{
		String attendees = accountManager.getUserData(account, "sync_attendees");
		// Attendees are synced when the setting is unset; the other flags default to false because
		// parseBoolean(null) is false.
		syncAttendees = attendees == null || Boolean.parseBoolean(attendees);
		useEndTime = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
		rethrowErrors = Boolean.parseBoolean(accountManager.getUserData(account, "report_broken_events"));
		ADD_DEFAULT_ALARM = Boolean.parseBoolean(accountManager.getUserData(account, "add_apple_default_alarm"));
		// Depends on the store, so readOptions must run after the CalendarStore is created.
		SUPPORTS_EXTENDED_PROPERTIES = store.hasCustomAppColumns();
		CUSTOM_APP_PACKAGE = context.getPackageName();
	}


	@Override
	public boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
		final ServerSettings serverSettings) throws Exception
	{
		final ProviderService caldavService;
		try
		{
			// An account without a caldav service is marked not syncable for this authority, and
			// true is returned so the run does not count as failed.
			caldavService = getAuthenticator(account, "caldav");
		}
		catch (NoSuchElementException e)
		{
			Log2.v(TAG, "no caldav");
			ContentResolver.setIsSyncable(account, authority, 0);
			return true;
		}
		if (!checkPermissions(authority))
		{
			return true;
		}

		String url = caldavService.getUri().toASCIIString();
		String certSpec = accountManager.getUserData(account, "CERT");
		X509Certificate cert = certSpec == null ? null : CertificateCodec.decode(certSpec);
		String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");
		boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		// Read-only if the account says so or the app resource forces it; this disables writes in
		// newClient and in the Synchronator.
		boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"))
			|| Boolean.parseBoolean(getContext().getString(R.string.force_account_read_only));
		boolean syncReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
		boolean serverWins = TextUtils.equals(accountManager.getUserData(account, "CONFLICTPOLICY"), "server");
		// Clamps the reduce factor to 1 through defaultTimeout/2; e.g. with defaultTimeout 200 a
		// missing extra (0) gives 1, so the batch size is 100 and the run limit 200, while a
		// factor of 4 gives 25 and 50.
		int reduceSyncSet = Math.max(1, Math.min(extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET"), defaultTimeout / 2));

		// the range of events to sync: the long-term window if this sync was requested for it, else the regular one
		Time rangeStart;
		Time rangeEnd;
		// The long-term window either drops both limits or uses its own day settings; any other
		// sync uses SYNCRANGEPAST and SYNCRANGEFUTURE.
		if ("long_term".equals(extras.getString("sync_window")))
		{
			if (Boolean.parseBoolean(accountManager.getUserData(account, "sync_everything_long_term")))
			{
				rangeStart = null;
				rangeEnd = null;
			}
			else
			{
				rangeStart = rangeLimit(account, "long_term_sync_range_past", AppResources.StringResources.long_term_sync_range_past_default, -1);
				rangeEnd = rangeLimit(account, "long_term_sync_range_future", AppResources.StringResources.long_term_sync_range_future_default, 1);
			}
		}
		else
		{
			rangeStart = rangeLimit(account, "SYNCRANGEPAST", AppResources.StringResources.sync_range_past_default, -1);
			rangeEnd = rangeLimit(account, "SYNCRANGEFUTURE", AppResources.StringResources.sync_range_future_default, 1);
		}

		VCalendar.initialize();
		CalendarStore store = new CalendarStore(context, account.name, account.type);
		readOptions(account, store);
		AccountResourceStore resourceStore = new AccountResourceStore(context, "ignored_", authority, account);
		KeyStore trustStore = new TrustStore(context).keyStore;

		String lastCollectionSync = accountManager.getUserData(account, "last_calendar_collection_sync");
		boolean doCollectionSync = extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);
		// Collection sync runs for non-webcal services when forced, when initializing, when no
		// valid timestamp is stored, or when the last one is over a day old; isDigitsOnly is
		// checked before parseLong.
		if (!url.startsWith("webcal")
			&& (doCollectionSync || extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false) || lastCollectionSync == null
				|| !TextUtils.isDigitsOnly(lastCollectionSync) || Long.parseLong(lastCollectionSync) + DAY < System.currentTimeMillis()))
		{
			CalDavClient client = newClient(account, url, null, null, caldavService, serverSettings, trustStore, cert, fakeUserAgent, preemptiveAuth,
				readOnly);
			try
			{
				// A failed collection sync is only logged, so event sync still runs over the
				// calendars already stored.
				syncCollections(account, client, url, store);
			}
			catch (Exception e)
			{
				Log2.v(TAG, "collection sync failed", e);
			}
			finally
			{
				client.shutdown2();
			}
			// A forced collection sync ends the run here without syncing events.
			if (doCollectionSync)
			{
				resourceStore.close();
				return true;
			}
		}

		boolean allSynced = true;
		for (CalendarInfo calendarInfo : store.loadCalendars())
		{
			// Calendars with event sync turned off are skipped entirely, including their pending
			// property changes.
			if (!calendarInfo.syncEvents)
			{
				continue;
			}
			String syncId = calendarInfo.syncId;
			Log2.v(TAG, "syncing " + syncId);
			CalDavClient client = null;
			try
			{
				if (syncId.startsWith("webcal"))
				{
					client = new WebCalSource(context, "http" + syncId.substring(6));
				}
				else
				{
					client = newClient(account, syncId.startsWith("caldav") ? "http" + syncId.substring(6) : syncId, rangeStart, rangeEnd,
						caldavService, serverSettings, trustStore, cert, fakeUserAgent, preemptiveAuth, readOnly);
				}
				client.configureClient(resourceStore);

				// send the pending changes of the calendar (name and colour edited on the phone) before reading it, as the task sync does
				if (calendarInfo.credentials.get(DavKeys.PROPERTIES) != null)
				{
					// The pending property changes are cleared only after a successful patch; a
					// failure is logged and the events are still synced.
					try
					{
						client.patchProperties(calendarInfo.credentials.get(DavKeys.PROPERTIES));
						store.setCalendarOperationStore(calendarInfo.id, null);
						store.flushPendingBatches();
					}
					catch (Exception e)
					{
						Log2.v(TAG, "can't update calendar ", e);
					}
				}
				AbstractCalendarResource calendar = client.discoverCalendar();
				// The collection counts as writable only if it reports all, write or write-content
				// privileges; a resource that is not Privileged is treated as read-only.
				boolean collectionReadOnly = !(calendar instanceof Privileged && (((Privileged) calendar).hasPrivilege(Privileged.Privilege.all)
					|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write)
					|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write_content)));
				client.sync(null, false, false);

				EventsSource localSource = new EventsSource(store, calendarInfo.id, rangeStart, rangeEnd);
				Synchronator synchronator = new Synchronator(new VCalendarSource(client), localSource, readOnly || collectionReadOnly,
					readOnly && syncReadOnly, new CalendarResourceHolder(calendar).setLabel(calendarInfo.ownerAccount));
				synchronator.setBatchSize(defaultTimeout / reduceSyncSet / 2);
				// The dispatcher gets 1 when the server wins or the account is read-only, else 2;
				// the run stops after defaultTimeout/reduceSyncSet entries and returns false if it
				// did not finish.
				boolean synced = synchronator.run(new ActionDispatcher(serverWins || readOnly ? 1 : 2), defaultTimeout / reduceSyncSet);
				// Checked before committing, so changes read for a removed account are not written
				// to the store.
				if (!hasAccount(account))
				{
					Log2.w(TAG, "account has been removed during sync, not committing changes");
					resourceStore.close();
					return true;
				}
				synchronator.sync();
				store.flushPendingBatches();
				// One unfinished calendar makes the whole run return false.
				allSynced &= synced;

				String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
				// Server colour and name are copied only after a finished sync and only if the
				// setting is unset or true; unchanged values are not written.
				if (synced && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName)))
				{
					Integer color = calendar.getColor();
					String name = calendar.getDisplayName();
					if (color != null && color.intValue() != calendarInfo.color)
					{
						store.setCalendarColor(calendarInfo.id, color.intValue());
					}
					if (name != null && !name.equals(calendarInfo.name))
					{
						store.setCalendarName(calendarInfo.id, name);
					}
					store.flushPendingBatches();
				}
			}
			catch (DavParseException e)
			{
				Log2.v(TAG, e.getMessage());
				// A calendar whose data can't be parsed has event sync turned off and the loop
				// moves on to the next calendar.
				store.setCalendarSyncEvents(calendarInfo.id, false);
				store.flushPendingBatches();
			}
			catch (HttpStatusException e)
			{
				// Forbidden (403) and gone (410) also turn event sync off; other status errors
				// abort the whole sync for CalDAV calendars but are ignored for webcal calendars.
				if (e.statusCode == 403 || e.statusCode == 410)
				{
					Log2.v(TAG, e.getMessage());
					store.setCalendarSyncEvents(calendarInfo.id, false);
					store.flushPendingBatches();
				}
				else if (!syncId.startsWith("webcal"))
				{
					resourceStore.close();
					throw e;
				}
			}
			finally
			{
				if (client != null)
				{
					// Each client is shut down whether the calendar succeeded, failed or aborted
					// the run.
					client.shutdown2();
				}
			}
		}
		resourceStore.close();
		if (hasAccount(account))
		{
			// FULLSYNC is cleared only when the account still exists; a removed account returns
			// true so no error is reported.
			accountManager.setUserData(account, "FULLSYNC", "false");
			return allSynced;
		}
		Log2.w(TAG, "account has been removed during commit");
		return true;
	}


	/**
	 * Returns a client for the given collection URL, set up with the account's connection settings.
	 */
	private CalDavClient newClient(Account account, String url, Time rangeStart, Time rangeEnd, ProviderService caldavService,
		ServerSettings serverSettings, KeyStore trustStore, X509Certificate cert, String fakeUserAgent, boolean preemptiveAuth, boolean readOnly)
		throws Exception
	{
		CalDavClient client = new CalDavClient(url, rangeStart, rangeEnd);
		if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
		{
			client.setHostnameVerifier(new AllowAllHostnameVerifier());
		}
		// The service's own key store replaces the shared trust store, and when it is present the
		// system trust store is skipped as well, as it is with paranoid_tls.
		client.setKeyStore(caldavService.getKeyStore() != null ? caldavService.getKeyStore() : trustStore);
		client.setSkipSystemTrustStore(caldavService.getKeyStore() != null || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
		client.addRequestInterceptor(serverSettings);
		client.setAuthScheme(serverSettings.getAuthScheme(), preemptiveAuth);
		client.setProxy(ProxySettings.getProxyHost(context, account));
		try
		{
			// A missing or non-numeric setting throws and falls back to the default timeout
			// resource.
			client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
		}
		catch (Exception e1)
		{
			client.setSocketTimeout(Integer.parseInt(getContext().getString(AppResources.StringResources.default_socket_timeout)));
		}
		if (!TextUtils.isEmpty(fakeUserAgent))
		{
			client.setUserAgent(fakeUserAgent, (TokenResolver) null);
		}
		else
		{
			client.setUserAgent(context.getString(AppResources.StringResources.default_user_agent), new AppHeaderProvider(context));
		}
		if (!readOnly)
		{
			// Without allowWrite the client stays read-only, matching the readOnly flag given to
			// the Synchronator.
			client.allowWrite();
		}
		if (cert != null)
		{
			client.addTrustedCertificate(cert);
		}
		return client;
	}
}
