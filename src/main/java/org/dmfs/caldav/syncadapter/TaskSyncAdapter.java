/*
 * Synchronizes an account's CalDAV task collections with local task lists in two stages:
 * syncCollections discovers remote collections and mirrors them as local lists, and doSync then
 * syncs the entries of each enabled list. doSync runs collection discovery when the extras request
 * it, on initialization, or when the last recorded discovery is more than a day old; that
 * timestamp lives in account user data. For each list it builds and configures a client, checks
 * the remote ctag or sync-token against the stored sync version, and only then runs a Synchronator
 * batch. Push subscriptions gathered along the way are registered once, after all lists are
 * processed.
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

import com.taltevel.api.model.ProviderService;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authorityservices.settings.OperationStore;
import org.dmfs.android.davpush.PushCallback;
import org.dmfs.android.davpush.client.PushServiceClient;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.android.davpush.headers.WasWokenUp;
import org.dmfs.android.syncutils.AccountResourceStore;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.AppHeaderProvider;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavParseException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.properties.DavKeys;
import org.dmfs.dav.reports.SupportedReports;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.Privileged;
import org.dmfs.filtering.common.NonNullFilter;
import org.dmfs.text.tokens.TokenResolver;
import org.dmfs.iteration.decorators.FilteredIterable;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.calendarsync.CalendarResourceHolder;
import org.dmfs.icalendar.VCalendarSource;
import org.dmfs.sync.ActionDispatcher;
import org.dmfs.sync.Synchronator;
import org.dmfs.sync2.SyncAdapter;
import org.dmfs.tasks.TaskListSource;
import org.dmfs.tasks.TaskListStore;
import org.dmfs.tasks.TaskListStore.TaskListRecord;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.webcal.WebCalSource;

/**
 * A {@link SyncAdapter} that synchronizes the task lists of a CalDAV account with the local tasks provider.
 */
public class TaskSyncAdapter extends SyncAdapter
{
	private final static String TAG = "org.dmfs.caldav.syncadapter.TaskSyncAdapter";

	// base value for the number of entries handled in one sync run, divided by the reduce-sync-set factor
	private final static int defaultTimeout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120;


	public TaskSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, false);
	}


	/**
	 * Reconciles remote collections with local task lists. Matched lists get the remote color and
	 * name, new VTODO-capable collections are inserted, and local lists with no remote counterpart
	 * are deleted. Any exception during discovery or reconciliation ends the method early, so the
	 * collection timestamp is not written and the authority is not marked syncable. An empty
	 * discovery result also returns early, so local lists are never wiped when nothing is found.
	 */
	private void syncCollections(ProviderService authenticator, Account account, String authority, ServerSettings settings, String fakeUserAgent,
		boolean preemptiveAuth) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// create the client
		String url = authenticator.getUri().toASCIIString();

		Log2.v(TAG, "url " + url);
		if (url.startsWith("webcal"))
		{
			return; // webcal URLs are not checked for collections
		}
		CalDavClient client = new CalDavClient(getContext(), url);
		try
		{
			// The account's socket_timeout value is used if it parses; otherwise the app resource
			// default is tried, and if that fails too the client's own default stays in place.
			client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
		}
		catch (Exception e1)
		{
			try
			{
				client.setSocketTimeout(Integer
					.parseInt(getContext().getString(AppResources.StringResources.default_socket_timeout)));
			}
			catch (Exception e2)
			{
				// keep the client's default timeout
			}
		}
		if (!TextUtils.isEmpty(fakeUserAgent))
		{
			client.setUserAgent(fakeUserAgent, (TokenResolver) null);
		}
		else
		{
			client.setUserAgent(context.getString(AppResources.StringResources.default_user_agent), new AppHeaderProvider(context));
		}
		if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
		{
			client.setHostnameVerifier(new AllowAllHostnameVerifier());
		}
		// An account-specific key store replaces the app trust store and always disables the
		// system trust store; without one, only paranoid_tls disables it.
		client.setKeyStore(authenticator.getKeyStore() != null ? authenticator.getKeyStore() : new TrustStore(context).keyStore);
		client.setSkipSystemTrustStore(authenticator.getKeyStore() != null
			|| Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
		client.setProxy(ProxySettings.getProxyHost(context, account));
		client.addRequestInterceptor(settings);
		client.setAuthScheme(settings.getAuthScheme(), preemptiveAuth);

		try
		{
			// get all collections
			List<AbstractCalendarResource> collections = client.findCalendars(URI.create(url).getRawPath());
			// Returning here also skips setIsSyncable, so an account whose server lists no
			// collections keeps its previous syncable state.
			if (collections.isEmpty())
			{
				// nothing found, don't touch it
				return;
			}

			// get local task lists
			TaskListStore localTaskLists = new TaskListStore(context, account.name, account.type, authority);
			TaskListRecord[] tl = localTaskLists.getAllLists();

			Map<String, TaskListRecord> localLists = new HashMap<String, TaskListStore.TaskListRecord>();

			List<TaskListRecord> listsToDelete = new ArrayList<TaskListStore.TaskListRecord>(20);

			// add all local lists to a map, so they can be quickly found by sync id
			for (TaskListRecord taskListRecord : tl)
			{
				String s = taskListRecord.syncId;
				localLists.put(s, taskListRecord);
				listsToDelete.add(taskListRecord);
			}

			// Random starting point in the palette, so new lists without a server color don't
			// always begin with the same color.
			int colorStartIndex = (int) (Math.random() * AuthenticatorActivity.CALENDAR_COLORS.length);

			// sync with tasks provider
			for (AbstractCalendarResource remoteList : new FilteredIterable<AbstractCalendarResource, AbstractCalendarResource>(collections,
				new NonNullFilter<AbstractCalendarResource>()))
			{

				String syncId = remoteList.getUri().toString();

				if (remoteList instanceof CalDavCalendarResource)
				{
					syncId = "caldav" + syncId.substring(4);
				}
				else if (remoteList instanceof WebCalResource)
				{
					continue;
				}

				TaskListRecord record;
				// Local records may be keyed by either the rewritten caldav id or the raw URI, so
				// both forms are tried before treating the collection as new.
				if (localLists.containsKey(syncId) || localLists.containsKey(remoteList.getUri().toString()))
				{
					record = localLists.remove(syncId);
					if (record == null)
					{
						record = localLists.remove(remoteList.getUri().toString());
					}
					if (record == null)
					{
						continue;
					}

					// Keeping the matched record out of listsToDelete is what protects it from the
					// deletion pass below.
					listsToDelete.remove(record);

					String userData = accountManager.getUserData(account, "sync_color_and_name");
					// A missing sync_color_and_name value counts as enabled; only an explicit
					// non-true value turns the update off.
					if (userData == null || Boolean.parseBoolean(userData))
					{
						if (remoteList instanceof WebCalResource && ((WebCalResource) remoteList).isManaged())
						{
							// local lists keep their own color and name
						}
						else
						{
							// update list colors and names
							Integer color = remoteList.getColor();
							String name = remoteList.getDisplayName();

							if (color != null && record.color != color)
							{
								localTaskLists.setListColor(record.id, color);
							}
							if (name != null && !name.equals(record.name))
							{
								localTaskLists.setListName(record.id, name);
							}
						}
					}
				}
				else
				{
					// A new collection becomes a list only if it supports VTODO or holds nothing
					// but VTIMEZONE; the same test guards the per-list sync in doSync.
					if (!remoteList.supportsComponent(AbstractCalendarResource.ComponentType.VTODO)
						&& !remoteList.isOnlyComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
					{
						continue;
					}

					int color;
					if (remoteList.getColor() != null)
					{
						color = remoteList.getColor();
					}
					else
					{
						// Cycles through the palette with wrap-around: with 10 colors and a start
						// of 9, this list gets color 9 and the index becomes 10 % 10 = 0 for the
						// next one.
						color = AuthenticatorActivity.CALENDAR_COLORS[colorStartIndex++];
						colorStartIndex %= AuthenticatorActivity.CALENDAR_COLORS.length;
					}

					Log2.v(TAG, "adding task list " + syncId);

					localTaskLists.insertList(remoteList.getDisplayName(), syncId, color, true);
				}
			}

			// delete what is not remote anymore
			for (TaskListRecord listToDelete : listsToDelete)
			{
				localTaskLists.deleteList(listToDelete.id);
			}

			localTaskLists.commitChanges();

			// Read by doSync to decide whether the 24-hour collection refresh is due.
			accountManager.setUserData(account, "last_tasks_collection_sync", Long.toString(System.currentTimeMillis()));
		}
		catch (Exception e1)
		{
			// leave everything untouched if any step fails
			return;
		}
		// Reached only after a successful, non-empty discovery; doSync relies on this value when
		// it sets automatic sync during initialization.
		ContentResolver.setIsSyncable(account, authority, 1);
	}


	/**
	 * Returns allListsSynced && !hasMoreToSync at the end, so a list cut short by the entry limit
	 * or a server reporting more changes yields false. The early exits (no caldav authenticator,
	 * missing permission, collection-only run, account removed) all return true.
	 */
	@Override
	public boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
		final ServerSettings serverSettings) throws Exception
	{
		// make sure we have a caldav provider
		final ProviderService caldavService;
		try
		{
			caldavService = getAuthenticator(account, "caldav");
		}
		catch (NoSuchElementException e)
		{
			Log2.v(TAG, "no caldav");
			// Without a caldav authenticator the account is marked not syncable for this
			// authority, so no further runs are attempted.
			ContentResolver.setIsSyncable(account, authority, 0);
			return true;
		}

		if (!checkPermissions(authority))
		{
			// we have no permission to access the provider, so we can't sync now
			return true;
		}

		for (String key : extras.keySet())
		{
			// the extras are not evaluated here
		}

		String enablePushStr = accountManager.getUserData(account, "enable_push");
		// An explicit enable_push value wins, so "false" disables push even if the resource
		// default is true; the default applies only when the value is unset.
		boolean pushEnabled = Boolean.parseBoolean(enablePushStr)
			|| (enablePushStr == null && Boolean.parseBoolean(context.getString(AppResources.StringResources.default_enable_push)));

		PushServiceClient pushClient = new PushServiceClient(context, account, authority);
		// 7 * 24 * 60 * 60 = 604800 seconds.
		pushClient.setRefreshInterval(7 * 24 * 60 * 60); // one week in seconds

		String certSpec = accountManager.getUserData(account, "CERT");
		X509Certificate cert = certSpec == null ? null : CertificateCodec.decode(certSpec);
		String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");
		boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		String username = accountManager.getUserData(account, "USER");
		String url = accountManager.getUserData(account, "URL");

		// In pending-operations mode only lists with stored property operations are visited, and
		// each stops after its properties are patched.
		boolean localChanges = extras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", false);
		boolean doCollectionSync = extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);

		// On initialization, automatic sync is switched on only if syncCollections managed to mark
		// the authority syncable. A collection-only request then ends the run.
		if (doCollectionSync || extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false))
		{
			syncCollections(caldavService, account, authority, serverSettings, fakeUserAgent, preemptiveAuth);

			if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false))
			{
				ContentResolver.setSyncAutomatically(account, authority,
					ContentResolver.getIsSyncable(account, authority) == 1);
			}

			if (doCollectionSync)
			{
				// don't sync
				return true;
			}
		}

		String lastCollectionSync = accountManager.getUserData(account, "last_tasks_collection_sync");

		// Refreshes collections when the stored timestamp is missing, not numeric, or older than
		// 86,400,000 ms (24 hours); the digit check keeps parseLong from receiving arbitrary text.
		if (lastCollectionSync == null || !TextUtils.isDigitsOnly(lastCollectionSync)
			|| Long.parseLong(lastCollectionSync) + 24 * 60 * 60 * 1000 < System.currentTimeMillis())
		{
			// sync collections every 24 hours
			Log2.v(TAG, "syncing collections");
			syncCollections(caldavService, account, authority, serverSettings, fakeUserAgent, preemptiveAuth);
		}

		Log2.v(TAG, CertificateCodec.join(", ", extras.keySet()));

		boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		Log2.d(TAG, "is Upload: " + upload);
		context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", 0);
		VCalendar.initialize();

		Log2.v(TAG, "syncing tasks");

		// A resource flag can force read-only for every account, regardless of the per-account RO
		// value.
		boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"))
			|| Boolean.parseBoolean(getContext().getString(R.string.force_account_read_only));

		boolean syncReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));

		accountManager.getUserData(account, "CONFLICTPOLICY");
		int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		// A factor of 0 (extra absent) means no reduction. Larger factors are capped at half of
		// defaultTimeout, so with 200 the factor stops at 100 and the batch size 200 / 100 / 2
		// stays at 1 instead of dropping to 0.
		if (reduceSyncSet == 0)
		{
			reduceSyncSet = 1;
		}
		else if (reduceSyncSet * 2 > defaultTimeout)
		{
			reduceSyncSet = defaultTimeout / 2;
		}
		if (reduceSyncSet > 1)
		{
			Log2.v(TAG, "reducing sync set by factor " + reduceSyncSet);
		}
		TaskListStore localTaskLists = new TaskListStore(context, account.name, account.type, authority);

		boolean useCompatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

		AccountResourceStore resourceStore = new AccountResourceStore(context, "ignored_", authority, account);

		// Loaded once and reused for every list client and for push registration.
		KeyStore trustStore = new TrustStore(context).keyStore;

		TaskListRecord[] tasklists = localTaskLists.getAllLists();

		boolean allListsSynced = true;
		boolean hasMoreToSync = false;

		URI pushUri = null;
		Map<URI, Transport> pushTransports = null;

		// Shared across lists: once one list has negotiated a scheme, later lists skip the URL
		// check and reuse it.
		String authScheme = null;

		for (TaskListRecord tasklist : tasklists)
		{
			if (!tasklist.enabled)
			{
				Log2.v(TAG, "skipping " + tasklist.syncId);
				continue;
			}

			boolean listHasChanges = tasklist.dirty && !readOnly;

			String syncId = tasklist.syncId;

			// Lists never synced compare against an empty state.
			String mSyncState = tasklist.syncVersion == null ? "" : tasklist.syncVersion;

			// Percent signs encoded twice in stored ids for this host are reduced by one level,
			// e.g. "%2540" becomes "%40", before the id is used as a URL.
			if (syncId.startsWith("https://caldav.calendar.yahoo.com"))
			{
				// decode percent signs in Yahoo URLs
				syncId = syncId.replaceAll("%25", "%");
			}

			if (localChanges && (tasklist.syncBlob == null || tasklist.syncBlob.get(DavKeys.PROPERTIES) == null))
			{
				Log2.i(TAG, "no pending opertaions to sync on " + tasklist.name + ", skipping");
				continue;
			}

			Log2.v(TAG, "Syncing " + syncId + " " + username);

			CalDavClient remoteCalendarClient = null;
			try
			{
				if (syncId.startsWith("webcal"))
				{
					remoteCalendarClient = new WebCalSource(context, "http" + syncId.substring(6));
				}
				else if (!syncId.startsWith("caldav"))
				{
					remoteCalendarClient = new CalDavClient(syncId);
				}
				else
				{
					remoteCalendarClient = new CalDavClient("http" + syncId.substring(6));
				}

				if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
				{
					remoteCalendarClient.setHostnameVerifier(new AllowAllHostnameVerifier());
				}

				String registrationId = pushClient.getRegistrationId(account);
				if (registrationId != null && pushEnabled)
				{
					remoteCalendarClient.setPushRegistration(new WasWokenUp(registrationId));
				}
				remoteCalendarClient.setDavPush(pushEnabled);

				KeyStore customSSLContext = caldavService.getKeyStore();
				if (customSSLContext != null)
				{
					customSSLContext = caldavService.getKeyStore();
				}
				else
				{
					customSSLContext = trustStore;
				}
				remoteCalendarClient.setKeyStore(customSSLContext);
				remoteCalendarClient.setSkipSystemTrustStore(caldavService.getKeyStore() != null
					|| Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
				// Account credentials go to CalDAV lists always, but to webcal lists only when the
				// account URL is itself webcal, so subscribed feeds on other hosts get no
				// credentials.
				if (!syncId.startsWith("webcal") || url.startsWith("webcal"))
				{
					remoteCalendarClient.addRequestInterceptor(serverSettings);
					remoteCalendarClient.setAuthScheme(serverSettings.getAuthScheme(), preemptiveAuth);
				}
				remoteCalendarClient.setProxy(ProxySettings.getProxyHost(context, account));
				remoteCalendarClient.configureClient(resourceStore);
				try
				{
					remoteCalendarClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
				}
				catch (Exception e1)
				{
					try
					{
						remoteCalendarClient.setSocketTimeout(Integer.parseInt(getContext().getString(AppResources.StringResources.default_socket_timeout)));
					}
					catch (Exception e2)
					{
						// keep the client's default timeout
					}
				}
				if (!TextUtils.isEmpty(fakeUserAgent))
				{
					remoteCalendarClient.setUserAgent(fakeUserAgent, (TokenResolver) null);
				}
				else
				{
					remoteCalendarClient.setUserAgent(context.getString(AppResources.StringResources.default_user_agent), new AppHeaderProvider(context));
				}

				if (!readOnly)
				{
					// enable write operations
					remoteCalendarClient.allowWrite();
				}
				else
				{
					Log2.v(TAG, "one-way-sync enabled - syncing read only");
				}

				if (cert != null)
				{
					remoteCalendarClient.addTrustedCertificate(cert);
				}

				if (authScheme == null)
				{
					// Only done while no scheme is known yet; if the check fails the list is
					// skipped and authScheme stays null, so the next list tries again.
					if (!remoteCalendarClient.throttleRequests())
					{
						Log2.v(TAG, "url check failed");
						continue;
					}
					authScheme = remoteCalendarClient.getAuthSchemeName();
				}

				// With Basic auth known, credentials are sent up front, avoiding an extra
				// unauthenticated request per call.
				if ("BASIC".equalsIgnoreCase(authScheme))
				{
					remoteCalendarClient.setPreemptiveAuthentication(true);
				}

				AbstractCalendarResource calendar;
				boolean collectionReadOnly;
				try
				{
					calendar = remoteCalendarClient.discoverCalendar();
					// the collection is read only unless it grants any write privilege
					collectionReadOnly = !(calendar instanceof Privileged && (((Privileged) calendar).hasPrivilege(Privileged.Privilege.all)
						|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write)
						|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write_content)
						|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write_acl)));

					// If no scheme was negotiated and the collection looks read only, password
					// accounts retry with preemptive auth, because the missing write privileges
					// may come from an anonymous request.
					if (authScheme == null)
					{
						authScheme = remoteCalendarClient.getAuthSchemeName();
						if (authScheme == null && collectionReadOnly)
						{
							if (serverSettings instanceof Password)
							{
								Log2.i(TAG, "still not authenticated, enabling preemptive authentication");
								remoteCalendarClient.setPreemptiveAuthentication(true);
								calendar = remoteCalendarClient.discoverCalendar();
								collectionReadOnly = !(calendar instanceof Privileged && (((Privileged) calendar)
									.hasPrivilege(Privileged.Privilege.all)
									|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write)
									|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write_content)
									|| ((Privileged) calendar).hasPrivilege(Privileged.Privilege.write_acl)));
							}
						}
						authScheme = remoteCalendarClient.getAuthSchemeName();
					}
				}
				catch (HttpStatusException e)
				{
					Log2.d(TAG, "could not get calendar info", e);
					continue;
				}

				// send pending operations to the server
				if (tasklist.syncBlob != null && tasklist.syncBlob.get(DavKeys.PROPERTIES) != null)
				{
					try
					{
						remoteCalendarClient.patchProperties(tasklist.syncBlob.get(DavKeys.PROPERTIES));
						localTaskLists.setListSyncData(tasklist.id, (OperationStore) null);
						localTaskLists.commitChanges();
						calendar = remoteCalendarClient.discoverCalendar();
					}
					catch (Exception e)
					{
						Log2.v(TAG, "can't update calendar ", e);
					}
				}

				if (localChanges)
				{
					Log2.v(TAG, "not continuing after syncing pending operations");
					continue;
				}

				if (!calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTODO)
					&& !calendar.isOnlyComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
				{
					Log2.e(TAG, "calendar does not support VTODO component");
					continue;
				}

				// Only the last list that exposes a push topic determines the URI and transports
				// registered after the loop.
				String pushTopic = calendar.getPushTopic();
				if (pushTopic != null && calendar instanceof CalDavCalendarResource)
				{
					pushClient.subscribe(pushTopic, Long.toString(tasklist.id));
					pushTransports = ((CalDavCalendarResource) calendar).getPushTransports();
					pushUri = ((CalDavCalendarResource) calendar).getPushUri();
				}

				TaskListSource localSource = new TaskListSource(localTaskLists, tasklist.id);
				boolean usedSyncToken;
				// Lists whose server lacks sync-collection, or accounts set to the compat method,
				// use the ctag path. An unchanged ctag (longer than two characters) skips the list
				// when writing is impossible or nothing local changed. During an upload it resets
				// the client so no remote changes are fetched; otherwise a full sync listing is
				// requested.
				if (!calendar.supportsReport(SupportedReports.Report.SYNC_COLLECTION) || useCompatSyncMethod)
				{
					// compare the ctag
					String ctag = calendar.getVersion();
					if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(mSyncState) && (readOnly || collectionReadOnly))
					{
						Log2.i(TAG, "nothing to sync, ctag did not change & collection is read only");
						continue;
					}
					if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(mSyncState) && !listHasChanges)
					{
						Log2.i(TAG, "nothing to sync, collection not dirty & ctag did not change");
						continue;
					}
					if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(mSyncState) && upload)
					{
						Log2.i(TAG, "no changes on remote collection, faking sync-collection");
						remoteCalendarClient.reset();
					}
					else
					{
						remoteCalendarClient.sync(null, true, useCompatSyncMethod);
					}
					usedSyncToken = false;
				}
				else
				{
					// compare the sync-token
					String syncToken = calendar.getVersion();
					if (!TextUtils.isEmpty(syncToken) && syncToken.equals(mSyncState) && (readOnly || collectionReadOnly))
					{
						Log2.i(TAG, "nothing to sync, sync-token did not change & collection is read only");
						continue;
					}
					if (!TextUtils.isEmpty(syncToken) && syncToken.equals(mSyncState) && !listHasChanges)
					{
						Log2.i(TAG, "nothing to sync, collection not dirty & sync-token did not change");
						continue;
					}
					// Unlike the ctag path, an unchanged token resets the client whenever local
					// changes exist, whether or not this is an upload run.
					if (!TextUtils.isEmpty(syncToken) && syncToken.equals(mSyncState))
					{
						Log2.i(TAG, "no changes on remote collection, faking sync-collection for upload");
						remoteCalendarClient.reset();
					}
					else
					{
						Log2.v(TAG, "synctoken: " + mSyncState);
						remoteCalendarClient.sync(mSyncState, true, false);
						// The value returned after the incremental sync is treated as the new sync
						// token and compared with the stored one.
						String newSyncToken = remoteCalendarClient.getServerUrl();
						if (!TextUtils.isEmpty(newSyncToken) && newSyncToken.equals(mSyncState) && !listHasChanges)
						{
							Log2.i(TAG, "nothing to sync, collection not dirty & sync-token did not change");
							continue;
						}
						// Accumulates across lists so that a single truncated sync-collection
						// response makes doSync return false.
						hasMoreToSync |= remoteCalendarClient.isMoreToCome();
					}
					usedSyncToken = true;
				}

				Synchronator synchronator = new Synchronator(new VCalendarSource(remoteCalendarClient), localSource, readOnly || collectionReadOnly,
					readOnly && syncReadOnly, new CalendarResourceHolder(calendar));
				// With defaultTimeout 200 and a factor of 4, batches hold 25 entries and the run
				// is limited to 50.
				synchronator.setBatchSize(defaultTimeout / reduceSyncSet / 2);
				boolean synced = synchronator.run(new ActionDispatcher(1), defaultTimeout / reduceSyncSet);

				// Nothing is committed if the account disappeared while entries were being
				// fetched; resources and the push binding are released before returning.
				if (!hasAccount(account))
				{
					Log2.w(TAG, "account has been removed during sync, not committing changes");
					resourceStore.close();
					pushClient.unbind();
					return true;
				}
				synchronator.sync();
				if (remoteCalendarClient.isDummyEtagUsed())
				{
					// A dummy ETag means the stored state is provisional, so another run is
					// scheduled at once.
					requestImmediateResync();
				}

				allListsSynced &= synced;

				String newSyncVersion = usedSyncToken ? remoteCalendarClient.getServerUrl() : calendar.getVersion();
				// The new version is stored only after a complete run, so an interrupted list
				// resumes from its old ctag or token next time.
				if (!TextUtils.isEmpty(newSyncVersion) && !newSyncVersion.equals(tasklist.syncVersion) && synced)
				{
					localTaskLists.updateSyncVersion(tasklist.id, newSyncVersion, true);
					localTaskLists.commitChanges();
				}

				String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
				if (synced && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName)))
				{
					// update list color and name
					Integer color = calendar.getColor();
					String name = calendar.getDisplayName();
					if (color != null && color.intValue() != tasklist.color)
					{
						localTaskLists.setListColor(tasklist.id, color.intValue());
					}
					if (name != null && !name.equals(tasklist.name))
					{
						localTaskLists.setListName(tasklist.id, name);
					}
				}
				// Marks the list writable only when the collection grants a write privilege.
				localTaskLists.updateState(tasklist.id, !collectionReadOnly);
				localTaskLists.commitChanges();
			}
			catch (DavParseException e)
			{
				// disable the list
				Log2.v(TAG, e.getMessage());
				// A collection that cannot be parsed is hidden instead of failing the whole run.
				localTaskLists.setListVisibility(tasklist.id, false);
				localTaskLists.commitChanges();
			}
			catch (HttpStatusException e)
			{
				if (e.statusCode == 403)
				{
					// access forbidden, disable the list
					Log2.v(TAG, e.getMessage());
					localTaskLists.setListVisibility(tasklist.id, false);
					localTaskLists.commitChanges();
				}
				else if (e.statusCode != 410)
				{
					// Other status codes abort the run for CalDAV lists after releasing shared
					// resources; the finally block still shuts the client down. Webcal lists
					// swallow them and the loop continues.
					if (!tasklist.syncId.startsWith("webcal"))
					{
						resourceStore.close();
						pushClient.unbind();
						throw e;
					}
				}
				else
				{
					// the collection is gone, disable the list
					Log2.v(TAG, e.getMessage());
					localTaskLists.setListVisibility(tasklist.id, false);
					localTaskLists.commitChanges();
				}
			}
			finally
			{
				// Runs on every exit from the try block, including the continue statements and the
				// rethrow above.
				if (remoteCalendarClient != null)
				{
					remoteCalendarClient.shutdown2();
				}
			}
			// Reached only when the try block finishes normally or an exception was handled; lists
			// skipped with continue keep their dirty flags.
			localTaskLists.resetDirty();
		}

		resourceStore.close();

		if (hasAccount(account))
		{
			if (pushUri != null && pushEnabled)
			{
				// Push is registered with the last collected URI and transports; hostname checks
				// are disabled only when the account requests it.
				pushClient.registerTransport(pushTransports, pushUri, trustStore,
					!Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) ? null
						: new AllowAllHostnameVerifier(), new PushCallback()
					{
						@Override
						public void prepareHttpClient(AbstractHttpClient client)
						{
							// Gives the push client's HTTP requests the same credentials the sync
							// requests carry.
							client.addRequestInterceptor(serverSettings);
						}
					});
			}
			pushClient.unbind();
			// Cleared only when the run finishes with the account still present.
			accountManager.setUserData(account, "FULLSYNC", "false");
			return allListsSynced && !hasMoreToSync;
		}
		// No push registration and no FULLSYNC update once the account is gone.
		Log2.w(TAG, "account has been removed during commit");
		pushClient.unbind();
		return true;
	}
}
