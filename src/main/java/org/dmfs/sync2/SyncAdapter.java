package org.dmfs.sync2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.services.AccountService;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.android.authenticator.AuthenticationHandler;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretProvider;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.ServiceBindException;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authorityservices.utils.AuthorityPermissions;
import org.dmfs.android.authorityservices.utils.PendingPermissions;
import org.dmfs.android.davpush.client.PushServiceClient;
import org.dmfs.android.deviceutils.DeviceChecks;
import org.dmfs.android.services.binding.BoundService;
import org.dmfs.android.services.binding.connections.ServiceBinder;
import org.dmfs.android.services.binding.exceptions.ServiceException;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.httpclient.exceptions.HttpRequestException;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.iterators.decorators.FilteredIterator;
import org.dmfs.log.Log2;
import org.dmfs.nullable.NullableValue;
import org.dmfs.optionals.decorators.fallback.ValueFallback;
import org.dmfs.sync.SyncException;

/**
 * Base sync adapter
 */
public abstract class SyncAdapter extends
        AbstractThreadedSyncAdapter
{
    private final static String TAG = "org.dmfs.syncadapter.SyncAdapter";

    /**
     * Locale.US keeps parsing of the trial date independent of the device locale.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Maps mobile network subtypes to the corresponding data services flags.
     */
    public final static Map<Integer, Integer> SUBTYPE_FLAGS = new HashMap<Integer, Integer>();
    /**
     * Values are bits of the account's DATASERVICES mask: LTE 32, the 3G-class types 1, CDMA and
     * eHRPD 2, GPRS 4, EDGE 16. Mobile subtypes not listed here are covered by the "other
     * networks" bit 0x80000000 in canSyncOnNetwork.
     */
    static
    {
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
        SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
    }

    /**
     * The system's account manager.
     */
    protected final AccountManager accountManager;

    /**
     * A {@link Context} for convenience.
     */
    protected final Context context;

    private boolean immediateResync = false;

    public SyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }

    /**
     * Schedules an alarm that triggers a sync. The period is defined by the account's SYNCINTERVAL user data entry. If that value is missing we assume 12
     * hours.
     * 
     * @param context
     *            The {@link Context} of the sync adapter.
     * @param account
     *            The {@link Account} being synced.
     */
    private void scheduleSyncAlarm(Context context, Account account)
    {
        // Alarms are only installed from API level 21 on; older devices rely on the framework's
        // own periodic sync.
        if (Build.VERSION.SDK_INT < 21)
        {
            return;
        }

        final AccountManager am = AccountManager.get(context);

        // SYNCINTERVAL is in milliseconds; 43200000 ms is the 12 hour default.
        long syncInterval = new ValueFallback<>(Long::parseLong, new NullableValue<>(am.getUserData(account, "SYNCINTERVAL")))
                .value(43200000L);

        // Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // the cancel below removes the alarm set by the previous sync and only one alarm is ever
        // pending. The first trigger is two intervals out (24 hours with the default), then every
        // interval; RTC alarms don't wake the device.
        Intent syncIntent = new Intent("android.intent.action.SYNC");
        syncIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // clear existing alarm if any
        manager.cancel(pendingIntent);

        // install the new alarm
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 2 * syncInterval, syncInterval, pendingIntent);
    }

    /**
     * Creates a notification about a connection error. This method will only create a notification if one of the following conditions is met:
     * <ul>
     * <li>the last successful sync was at least three days ago</li>
     * <li>the "report_connection_timeouts" preference is set</li>
     * </ul>
     * 
     * @param e
     *            The {@link Exception} that occurred.
     * @param account
     *            The {@link Account} that failed to sync.
     */
    private void notifyConnectionError(Throwable e, Account account)
    {
        Log2.error(TAG, "connection error: " + e.getMessage(), e);

        // Three days is 3*24*60*60*1000 = 259,200,000 ms, which still fits in an int. An
        // unparsable last_successfull_sync value makes timeSinceLastSync return the whole current
        // epoch time, so the notification is always shown in that case.
        SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // we show a notification if the last sync was older than three days or if explicitly requested by the user
        if (timeSinceLastSync(account, "last_successfull_sync") > 3 * 24 * 60 * 60 * 1000
                || prefs.getBoolean("report_connection_timeouts", false))
        {
            // The notification id and signature come from the exception message, so repeated
            // failures with the same message replace one notification instead of stacking.
            new BugNotification.Builder(context).setNotificationId(String.valueOf(e.getMessage()).hashCode()).setTitleResource(R.string.connection_error)
                    .setMessageResource(R.string.connection_error).setNotificationTitleResource(R.string.connection_error).setEnableHtml(true)
                    .setMessage(context.getString(R.string.connection_error_message, e.getClass().getName() + ": " + e.getMessage(), account.name))
                    .setNotificationContentInfoResource(R.string.touch_to_read_more).setSignature(e.getMessage()).show();
        }
    }

    /**
     * Checks whether the current network allows a sync.
     * 
     * @param context
     *            The {@link Context} of the SyncAdapter.
     * @param dataservices
     *            The mask of data services that are enabled for the account.
     * @param userInitiated
     *            <code>true</code> if the sync was not requested automatically.
     * @param background_data_setting
     *            The background data setting as provided by the user.
     * @return <code>true</code> if a sync should be performed, <code>false</code> if the sync should be postponed.
     */
    public static boolean canSyncOnNetwork(Context context, int dataservices, boolean userInitiated, String background_data_setting)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // Without an active network nothing can be synced, whatever the mask says.
        if (info == null)
        {
            // no network
            return false;
        }
        // A network counts as connected if it is available and either really connected or the
        // account has no background data setting at all. Bits of dataservices: 8 Wi-Fi, 0x40
        // Bluetooth, 0x80 Ethernet, 0x100 WiMAX, 0x80000000 any other network. A mask of -1
        // (DATASERVICES unset) has every bit set.
        int type = info.getType();
        int subtype = info.getSubtype();

        Log2.debug(TAG, "background data setting: " + background_data_setting + "  background data value:" + connectivityManager.getBackgroundDataSetting());
        Log2.debug(TAG, "network type: " + type + "   newtork subtype: " + subtype + "   is connected: " + info.isConnected() + "   is available: "
                + info.isAvailable());

        // check connection state
        boolean connected = info.isAvailable()
                && (info.isConnected() || TextUtils.isEmpty(background_data_setting));

        // Each branch is taken only when its own bit is set. A Wi-Fi, Bluetooth, Ethernet or WiMAX
        // network whose bit is clear falls through to the last branch and is then allowed as an
        // "other" network if bit 0x80000000 is set; once a branch is taken, a network that isn't
        // connected ends in false.
        if (type == ConnectivityManager.TYPE_WIFI && (dataservices & 8) != 0)
        {
            // use data services on Wi-Fi
            if (connected || (info.isAvailable() && "exceptwifi".equals(background_data_setting)))
                // connected, or background data is only restricted on networks other than Wi-Fi
                return true;
        }
        else if (type == ConnectivityManager.TYPE_BLUETOOTH && (dataservices & 0x40) != 0)
        {
            // use data services on Bluetooth
            if (connected)
                return connected;
        }
        else if (type == ConnectivityManager.TYPE_ETHERNET && (dataservices & 0x80) != 0)
        {
            // use data services on Ethernet
            if (connected || (info.isAvailable() && "exceptwifi".equals(background_data_setting)))
                // connected, or background data is only restricted on networks other than Wi-Fi
                return true;
        }
        else if (type == ConnectivityManager.TYPE_WIMAX && (dataservices & 0x100) != 0)
        {
            // use data services on WiMAX
            if (connected)
                return connected;
        }
        else if (type == ConnectivityManager.TYPE_MOBILE)
        {
            // An unknown mobile subtype passes on the "other" bit alone, without the connected
            // check; a known subtype needs a connection and an overlap between its flag and the
            // mask.
            Integer flags = SUBTYPE_FLAGS.get(subtype);
            if ((connected && flags != null && (flags & dataservices) != 0) || (flags == null && (dataservices & 0x80000000) != 0))
            {
                // either we are connected, have an assigned type and the data service is enabled or the type is not assigned and the flag for other
                // networks is set
                return true;
            }
        }
        else if ((dataservices & 0x80000000) != 0)
        {
            // use data services on other networks
            return true;
        }

        return false;
    }

    /**
     * Checks if the given service matches the provided service type.
     * 
     * @param authToken
     *            The service type being looked for.
     * @param authenticatorInfo
     *            The {@link ProviderService}.
     * @return <code>true</code> on match, false if the types don't match.
     */
    private static boolean matchesAuthenticatorType(String authToken, ProviderService authenticatorInfo)
    {
        return authToken.equals(authenticatorInfo.getServiceType());
    }

    /**
     * Increments the failure counter of the type that's given by <code>counter</code>. The counter is stored in the account's user data.
     * 
     * @param account
     *            The account which sync attempt failed.
     * @param counter
     *            One of the account additional keys that defines which failure counter to increment.
     * @return The new value of that counter.
     */
    private int incrementFailureCounter(final Account account, final String counter)
    {
        String syncFailCountString = accountManager.getUserData(account, counter);
        // Counters live in the account's user data as decimal strings and are incremented by one
        // per failed sync; callers compare the result against a threshold of 3.
        int syncFailCount = 0;
        try
        {
            // this'll throw a NumberFormatException if the value is null or no number
            syncFailCount = Integer.parseInt(syncFailCountString);
        }
        catch (NumberFormatException e)
        {
            // ignore
        }
        ++syncFailCount;

        accountManager.setUserData(account, counter, Integer.toString(syncFailCount));

        // Nothing is logged when the counter had no stored value yet.
        if (syncFailCountString != null)
        {
            Log2.error(TAG, "sync failed " + syncFailCount + " time(s) in series. Failing counter: " + counter);
        }

        return syncFailCount;
    }

    /**
     * Returns the package name of the authenticator package for the given account type or <code>null</code> if no such authenticator exists.
     * 
     * @param accountType
     *            The account type.
     * @return The package name of the authenticator or <code>null</code> if no such authenticator exists.
     */
    private String getAuthenticatorPackage(String accountType)
    {
        // Returns the first authenticator whose type matches, or null if none is registered for
        // the type.
        AuthenticatorDescription[] authDesc = accountManager.getAuthenticatorTypes();
        for (int i = 0, count = authDesc.length; i < count; ++i)
        {
            if (TextUtils.equals(authDesc[i].type, accountType))
            {
                return authDesc[i].packageName;
            }

        }
        return null;
    }

    /**
     * Marks the sync adapters of the given account's type as not syncable if they are still syncable but have no content provider anymore.
     * 
     * @param account
     *            The {@link Account} being synced.
     */
    private void disableStaleSyncAdapters(Context context, Account account)
    {
        // Only adapters of the account's own type are touched. A syncable state of -1 puts the
        // authority back into the framework's "unknown" state; states other than 1 are left alone.
        // An acquired client is released at once, it is only used as an existence probe.
        for (SyncAdapterType sa : ContentResolver.getSyncAdapterTypes())
        {
            if (sa.accountType.equals(account.type))
            {
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(sa.authority);
                if (client == null && ContentResolver.getIsSyncable(account, sa.authority) == 1)
                {
                    ContentResolver.setIsSyncable(account, sa.authority, -1);
                }
                else if (client != null)
                {
                    // we're done
                    client.release();
                }
            }
        }

    }

    /**
     * Read the last successful sync time from the account user data and compare that to the current time. If no such timestamp exists we assume now was the
     * last sync.
     * 
     * @param account
     *            The {@link Account} that is being synced.
     * @param key
     *            The user data key that stores the last completed sync time.
     * @return The time that passed since the last sync in milliseconds.
     */
    private long timeSinceLastSync(Account account, String key)
    {
        String lastSyncTimeString = accountManager.getUserData(account, key);
        long runtime = System.currentTimeMillis();
        try
        {
            // A missing timestamp yields about 0, i.e. the last sync is treated as just now. A
            // value that isn't a number leaves runtime at the full current time, which always
            // exceeds the three day threshold.
            runtime -= lastSyncTimeString == null ? System.currentTimeMillis() : Long.parseLong(lastSyncTimeString);
        }
        catch (NumberFormatException e)
        {
            // ignore
        }

        // Integer division truncates, e.g. 5,400,000 ms logs as 1 hour.
        Log2.info(TAG, "last successful sync was " + runtime / 3600 / 1000 + " hours ago");
        return runtime;
    }

    /**
     * Returns the service of the given account's provider that has the given service type.
     * 
     * @param account
     *            {@link Account} to get the authenticator for.
     * @param authTokenType
     *            The auth token type.
     * @return The matching {@link ProviderService}.
     * @throws RemoteException
     * @throws InterruptedException
     * @throws TimeoutException
     * @throws ServiceException
     * @throws SyncException
     */
    public ProviderService getAuthenticator(Account account, String authTokenType)
            throws RemoteException, InterruptedException, TimeoutException, ServiceException, SyncException, ProtocolException
    {
        // The first attempt plus three retries: the fourth InterruptedException is rethrown.
        int attempts = 3;

        while (true)
        {
            BoundService<AccountService> serviceConnection;

            // A fresh binding per attempt; the finally block disconnects it whether the lookup
            // returned or threw.
            serviceConnection = new ServiceBinder<>(getContext(),
                    new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(getContext().getPackageName()), AccountService.Stub::asInterface);

            try
            {
                // Waits up to 100000 ms for the bound service.
                AccountService accountService = serviceConnection.service(100000);
                return new FilteredIterator<>(accountService.getAccount(account).getProvider().getServices(),
                        c -> matchesAuthenticatorType(authTokenType, c)).next();
            }
            catch (InterruptedException timeout)
            {
                if (attempts-- <= 0)
                {
                    // let it go
                    throw timeout;
                }
                // wait and try again
                Thread.sleep((long) ((150 * Math.random()) + 10));
            }
            finally
            {
                serviceConnection.disconnect();
            }
        }
    }

    /**
     * Call this method in doSync to trigger another sync immediately.
     */
    protected void requestImmediateResync()
    {
        immediateResync = true;
    }

    /**
     * Checks if the given {@link Account} exists, i.e. is present in the {@link AccountManager}.
     * 
     * @param account
     *            The {@link Account} to look for.
     * @return <code>true</code> if the {@link Account} still exists, <code>false</code> otherwise.
     */
    protected boolean hasAccount(Account account)
    {
        Account[] ama = accountManager.getAccountsByType(account.type);
        for (int i = 0, length = ama.length; i < length; ++i)
        {
            // Both name and type must match; getAccountsByType already filters by type.
            if (ama[i].name.equals(account.name))
            {
                if (ama[i].type.equals(account.type))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@link SyncAdapter}s implementing this abstract class should perform the real sync here.
     * 
     * @param account
     *            The {@link Account} that must be synced.
     * @param extras
     *            A {@link Bundle} with extra data for the sync.
     * @param authority
     *            The authority being synced.
     * @param provider
     *            The {@link ContentProviderClient} we're supposed to sync.
     * @param syncResult
     *            A {@link SyncResult} that will be used to report the sync outcome.
     * @param serverSettings
     *            The {@link ServerSettings} of the account.
     * @return <code>true</code> if the sync was completed, <code>false</code> if another sync should be triggered.
     * @throws Exception
     */
    protected abstract boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
            ServerSettings serverSettings) throws Exception;

    /**
     * Checks the permissions for the given authority.
     * 
     * @param authority
     *            The authority used by this sync.
     * @return <code>true</code> if the permissions are adequate, <code>false</code> otherwise
     */
    protected boolean checkPermissions(String authority)
    {
        // The iterator yields the permissions still missing for the authority, so any element
        // means the sync must not run.
        if (new PendingPermissions(context, new AuthorityPermissions(context, authority)).iterator().hasNext())
        {
            // permissions are missing
            Log2.error(TAG, "insufficient permissions, not syncing");
            return false;
        }
        return true;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        // warn if the app is installed on the SD card
        AppOnSdWarning.showWarningIfOnSd(context);

        // abort on invalid devices
        if (!DeviceChecks.isGenuineDevice(context))
        {
            Log2.error(TAG, "invalid device");
            new BugNotification.Builder(context).setMessage("not syncing - invalid device").show();
            return;
        }

        // schedule a new sync alarm
        scheduleSyncAlarm(getContext(), account);

        // Keeps one log file less than file_log_count (5 with the default of 6), never a negative
        // count.
        SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);

        // clean up old log files, keep one less than the configured count
        Log2.setFileLogCount(context, Math.max(prefs.getInt("file_log_count", 6) - 1, 0));

        // Level 8 means file logging is off: all log files are deleted and the file targets
        // disabled. Any other level opens a log file for this authority, which the finally block
        // at the end closes on every exit path.
        try
        {
            // init the log manager
            int loglevel = Integer.parseInt(prefs.getString("file_log_level", String.valueOf(8)));
            if (loglevel != 8)
            {
                Log2.open(context, authority, true);
                Log2.enableTargets(1);
            }
            else
            {
                Log2.setFileLogCount(context, 0);
                Log2.disableTargets(6);
            }

            // set the logging level
            Log2.setLogLevel(loglevel);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // disable sync adapters that don't have a content provider anymore
            disableStaleSyncAdapters(getContext(), account);

            // Jelly Bean 4.1 on any device, and 4.2 to 4.3 on Samsung devices only, get the
            // workaround app check.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && "samsung"
                            .equalsIgnoreCase(Build.MANUFACTURER)))
            {
                // An empty jb_bug_workaround_app resource turns the whole check off.
                if (!TextUtils.isEmpty(context.getString(R.string.jb_bug_workaround_app)))
                {
                    // affected Jelly Bean devices need the workaround app
                    Log2.debug(TAG, "Jelly Bean detected and workaround necessary");
                    try
                    {
                        context.getPackageManager().getApplicationInfo(context.getString(R.string.jb_bug_workaround_app), 0);
                    }
                    catch (PackageManager.NameNotFoundException nnfe)
                    {
                        Log2.debug(TAG, "Workaround app not found");
                        // Fixed id and signature, distinct from the KitKat case, so this notice
                        // replaces itself rather than piling up on every sync.
                        new BugNotification.Builder(context).setNotificationTitleResource(R.string.jb_bug_ticker).setMessageResource(R.string.jb_bug_title)
                                .setTitleResource(R.string.jb_bug_title).setNotificationContentInfoResource(R.string.touch_to_read_more)
                                .setMessage(context.getString(R.string.jb_bug_message, context.getString(R.string.app_name),
                                        context.getString(R.string.jb_bug_workaround_app), context.getString(R.string.jb_bug_workaround_app_name)))
                                .setEnableHtml(true).setForce(true).setSignature("JB_BUG").setNotificationId(92732332).setHideDeviceInfo(true)
                                .setShowSendButton(false).show();
                    }
                }
            }
            else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && "samsung".equalsIgnoreCase(Build.MANUFACTURER)))
            {
                // KitKat on any device, and later releases below Marshmallow on Samsung devices
                // only.
                if (!TextUtils.isEmpty(context.getString(R.string.jb_bug_workaround_app)))
                {
                    // affected KitKat and later Samsung devices need the workaround app
                    try
                    {
                        context.getPackageManager().getApplicationInfo(context.getString(R.string.jb_bug_workaround_app), 0);
                    }
                    catch (PackageManager.NameNotFoundException nnfe)
                    {
                        Log2.debug(TAG, "Workaround app not found");
                        new BugNotification.Builder(context).setNotificationTitleResource(R.string.kitkat_bug_title).setMessageResource(R.string.kitkat_bug_title)
                                .setTitleResource(R.string.kitkat_bug_title).setNotificationContentInfoResource(R.string.touch_to_read_more)
                                .setMessage(context.getString(R.string.kitkat_bug_message, context.getString(R.string.app_name),
                                        context.getString(R.string.jb_bug_workaround_app), context.getString(R.string.jb_bug_workaround_app_name)))
                                .setEnableHtml(true).setForce(true).setSignature("KITKAT_BUG").setNotificationId(92732333).setHideDeviceInfo(true)
                                .setShowSendButton(false).show();
                    }
                }
            }

            // Below Android O, if another package owns the account type, the workaround app is
            // started and ownership is polled.
            if (!context.getPackageName().equals(getAuthenticatorPackage(account.type))
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                Log2.warn(TAG, "we're not authenticator, kicking workaround app in the ***");
                // start the workaround app and wait until we're the authenticator
                try
                {
                    Intent intent = new Intent("org.dmfs.jb_workaround.INIT");
                    intent.setPackage(context.getString(R.string.jb_bug_workaround_app));
                    context.startService(intent);

                    // Checks ownership up to 11 times with 5 s sleeps in between, so this waits at
                    // most about 50 s, then continues either way.
                    int loop_cnt = 0;
                    while (true)
                    {
                        if (context.getPackageName().equals(getAuthenticatorPackage(account.type)) || loop_cnt++ >= 10)
                        {
                            break;
                        }
                        Thread.sleep(5000);
                    }
                }
                catch (Exception e)
                {
                    // Failure to start or wait for the workaround app is logged only; the sync
                    // goes on.
                    Log2.warn(TAG, "could not init workaround app", e);
                }
            }

            // trial_period is a yyyy-MM-dd date; an empty value means no trial. An unparsable date
            // is ignored and the sync proceeds.
            try
            {
                // check if trial period is over
                String trialLimitString = context.getString(R.string.trial_period);
                if (!TextUtils.isEmpty(trialLimitString))
                {
                    Date trialLimit = DATE_FORMAT.parse(trialLimitString);
                    if (trialLimit.before(new Date()))
                    {
                        Log2.info(TAG, "trial period is over, not syncing ...");
                        return;
                    }
                    else
                    {
                        // Whole days left, rounded down by integer division.
                        Log2.info(TAG, "your trial will expire in " + ((trialLimit.getTime() - new Date().getTime()) / 1000 / 3600 / 24) + " days");
                    }
                }
            }
            catch (Exception e1)
            {
                // no valid trial period, ignore
            }

            String enablePush = accountManager.getUserData(account, "enable_push");
            // A push-triggered sync is skipped unless enable_push is "true". When enable_push is
            // unset, the default_enable_push resource decides instead.
            if (PushServiceClient.isPushTrigger(extras)
                    && !Boolean.parseBoolean(enablePush)
                    && (enablePush != null || !Boolean
                            .parseBoolean(
                                    context.getString(R.string.default_enable_push))))
            {
                Log2.info(TAG, "push is disabled - not syncing on push trigger");
                return;
            }

            // read the network settings directly from the account
            final String dataservices = accountManager.getUserData(account, "DATASERVICES");
            // An empty or missing DATASERVICES gives -1, which permits every network type in
            // canSyncOnNetwork.
            int dataservicesInt = TextUtils.isEmpty(dataservices) ? -1 : Integer.parseInt(dataservices);
            // A sync counts as user initiated unless REQUESTAUTOSYNC is set in the extras.
            String background_data_setting = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

            // check network
            if (canSyncOnNetwork(context, dataservicesInt, !extras.getBoolean("REQUESTAUTOSYNC", false), background_data_setting))
            {
                Log2.debug(TAG, "starting sync ...");
            }
            else
            {
                Log2.info(TAG, "insufficient connectivity: not syncing " + account.name);
                return;
            }

            // Auth token types have the form "kind:scope". A missing type becomes "password:", a
            // type without a colon gets one appended, e.g. "password" becomes "password:". A
            // Google OAuth2 type loses a trailing colon, e.g. "oauth2:google.com:" becomes
            // "oauth2:google.com". Each change is written back to the account.
            String authTokenType = accountManager.getUserData(account, "authtoken_type");
            if (authTokenType == null)
            {
                // default to password authentication
                authTokenType = "password:";
                accountManager.setUserData(account, "authtoken_type", authTokenType);
            }

            // make sure the authTokenType has the new format, e.g. "oauth:scope"
            if (!authTokenType.contains(":"))
            {
                authTokenType += ":";
                accountManager.setUserData(account, "authtoken_type", authTokenType);
            }
            else if (authTokenType.startsWith("oauth2:google.com") && authTokenType.endsWith(":"))
            {
                authTokenType = authTokenType.substring(0, authTokenType.length() - 1);
                accountManager.setUserData(account, "authtoken_type", authTokenType);
            }

            AuthenticationHandler authenticationHandler = null;
            try
            {
                SecretStore authenticator = SecretStore.forType(context, authTokenType);
                // An unknown auth token type falls back to the password store, and the account is
                // switched to it permanently.
                if (authenticator == null)
                {
                    // use the password authenticator if the auth token type is unknown
                    authenticator = SecretStore.forType(context, "password:");

                    // store the authenticator type that's actually used
                    accountManager.setUserData(account, "authtoken_type", "password:");
                }

                authenticationHandler = authenticator.getLoader(context, account);

                ServerSettings settings = ((SecretProvider) authenticationHandler).getServerSettings(context);
                // Reset right before doSync so a request from an earlier run can't trigger a
                // resync in this one.
                immediateResync = false;

                if (!doSync(account, extras, authority, provider, syncResult, settings))
                {
                    // Halves REDUCESYNCSET for the follow-up sync and drops it at 2 or below, e.g.
                    // 16 gives 8, 4, 2, then removed.
                    Log2.debug(TAG, "sync incomplete - triggering another sync");
                    // reduce the sync-set
                    if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
                    {
                        extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
                    }
                    else
                    {
                        extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                    }
                    // Tells the framework the sync isn't finished; the same extras bundle is
                    // passed on to the follow-up request.
                    syncResult.moreRecordsToGet = true;
                    ContentResolver.requestSync(account, authority, extras);
                }
                else
                {
                    if (immediateResync)
                    {
                        Log2.debug(TAG, "immediate resync necessary");
                        // The immediate resync runs with the full sync set and without the upload
                        // flag.
                        extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                        extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
                        if (!doSync(account, extras, authority, provider, syncResult, settings))
                        {
                            syncResult.moreRecordsToGet = true;
                            ContentResolver.requestSync(account, authority, extras);
                        }
                    }

                    // Counters and the last-success time are only reset for a full sync, not for
                    // one limited to pending operations or collections.
                    if (!extras.containsKey("org.dmfs.SYNC_PENDING_OPERATIONS") && !extras.containsKey("org.dmfs.SYNC_COLLECTIONS"))
                    {
                        accountManager.setUserData(account, "sync_fail_count", "0");
                        // set the last successful sync time
                        accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
                        accountManager.setUserData(account, "sync_bind_fail_count", "0");
                    }

                    // Sent to this package only.
                    Intent intent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
                    intent.putExtra("account", account);
                    intent.putExtra("authority", authority);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    Log2.info(TAG, "sync complete");
                }
                // Clears any counters doSync left so the framework doesn't treat a finished run as
                // failed.
                syncResult.stats.clear();
            }
            catch (SSLException e)
            {
                // SSLException is an IOException, so this catch must stay ahead of the IOException
                // catch.
                syncResult.stats.numIoExceptions = 1;
                syncResult.delayUntil = 600;

                // When certificates may be accepted, this path returns without a connection-error
                // notification, even if no server certificate is found.
                if (Boolean.parseBoolean(context.getString(R.string.allow_accept_certificate)))
                {
                    Certificate serverCert = null;
                    // The certificate from a hostname mismatch is used unless a certificate path
                    // deeper in the cause chain overrides it.
                    Throwable t = e;
                    if (t instanceof HostnameMismatchException)
                    {
                        serverCert = ((HostnameMismatchException) t).getCertificate();
                    }

                    // look for the server certificate in the causes
                    while (t != null)
                    {
                        if (t instanceof CertificateException)
                        {
                            t = t.getCause();
                            if (t instanceof CertPathValidatorException)
                            {
                                // The first certificate of a CertPath is the target, i.e. the
                                // server certificate.
                                CertPath certPath = ((CertPathValidatorException) t).getCertPath();
                                if (certPath != null)
                                {
                                    // found the server certificate
                                    serverCert = certPath.getCertificates().get(0);
                                    break;
                                }
                            }
                            if (t == null)
                            {
                                break;
                            }
                        }
                        t = t.getCause();
                    }

                    if (serverCert != null)
                    {
                        // Opens the certificate acceptance screen for this account and server URL.
                        Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("org.dmfs.ACCOUNT", account);
                        intent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
                        intent.putExtra("org.dmfs.CERT", serverCert);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setAutoCancel(true);
                        builder.setTicker(context.getString(R.string.notification_certificate_error));
                        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        builder.setSmallIcon(android.R.drawable.stat_notify_error);
                        builder.setContentTitle((CharSequence) context.getString(R.string.notification_certificate_error));
                        builder.setContentText((CharSequence) context.getString(R.string.touch_to_read_more));

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Shares id 78979 with the authentication error notification, so one
                        // replaces the other.
                        notificationManager.notify(78979, builder.build());
                    }
                    return;
                }

                // Only reported if the network still allows syncing, so a connection that dropped
                // mid-sync creates no notification.
                if (canSyncOnNetwork(context, dataservicesInt, !extras.getBoolean("REQUESTAUTOSYNC", false), background_data_setting))
                {
                    notifyConnectionError(e, account);
                }
            }
            catch (ConnectTimeoutException | UnknownHostException | SocketTimeoutException | SocketException | HttpRequestException e)
            {
                // Same rule as above: no notice when the network itself no longer qualifies.
                if (canSyncOnNetwork(context, dataservicesInt, !extras.getBoolean("REQUESTAUTOSYNC", false), background_data_setting))
                {
                    notifyConnectionError(e, account);
                }
                syncResult.stats.numIoExceptions = 1;
                syncResult.delayUntil = 600;
            }
            catch (IOException e)
            {
                if (canSyncOnNetwork(context, dataservicesInt, !extras.getBoolean("REQUESTAUTOSYNC", false), background_data_setting))
                {
                    notifyConnectionError(e, account);
                }
                syncResult.stats.numIoExceptions = 1;
                syncResult.delayUntil = 600;
            }
            catch (UnauthorizedException | SecretException e)
            {
                // try to authenticate again if the handler supports it
                if (authenticationHandler != null && authenticationHandler.canAuthenticate())
                {
                    // If authentication succeeds and a token is obtained, the method returns
                    // without notifying. A null token is turned into a SecretException that the
                    // catch below logs, so the user notification follows.
                    try
                    {
                        // authenticate
                        authenticationHandler.authenticate(context, account);
                        // request an authToken
                        String authToken = accountManager.blockingGetAuthToken(account, authTokenType, true);
                        if (authToken == null)
                        {
                            throw new SecretException("couldn't get auth token");
                        }
                        return;
                    }
                    catch (OperationCanceledException e1)
                    {
                        Log2.error(TAG, "authentication error " + e1.getMessage(), e1);
                    }
                    catch (AuthenticatorException e1)
                    {
                        Log2.error(TAG, "authentication error " + e1.getMessage(), e1);
                    }
                    catch (IOException e1)
                    {
                        Log2.error(TAG, "authentication error " + e1.getMessage(), e1);
                    }
                    catch (SecretException e1)
                    {
                        Log2.error(TAG, "authentication error " + e1.getMessage(), e1);
                    }
                }

                // Opens the screen where the user can update the account credentials.
                Intent intent = new Intent().setComponent(new ComponentName(context,
                        "com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity"));
                intent.putExtra("account", account);

                // notify the user
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setAutoCancel(true);
                builder.setTicker(context.getString(R.string.authentication_error));
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setSmallIcon(android.R.drawable.stat_notify_error);
                builder.setContentTitle((CharSequence) context.getString(R.string.authentication_error));
                builder.setContentText((CharSequence) context.getString(R.string.touch_to_read_more));

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(78979, builder.build());

                Log2.error(TAG, "authentication error " + e.getMessage(), e);
            }
            catch (ServiceBindException e)
            {
                // Binding, authenticator, security and interrupt failures share one counter. The
                // first two failures just wait for the next sync; from the third on a bug
                // notification with id 998 is shown. A complete sync resets the counter to 0.
                int failCount = incrementFailureCounter(account, "sync_bind_fail_count");
                if (failCount >= 3)
                {
                    Log2.error(TAG, " " + e.getMessage(), e);
                    new BugNotification.Builder(context, e).setNotificationId(998)
                            .setEnableHtml(e.getMessage() != null && e.getMessage().contains("</")).setNotificationContentInfoResource(R.string.touch_to_read_more).show();
                }
                else
                {
                    // retry with the next sync
                    return;
                }
            }
            catch (AuthenticatorException e)
            {
                int failCount = incrementFailureCounter(account, "sync_bind_fail_count");
                if (failCount >= 3)
                {
                    Log2.error(TAG, " " + e.getMessage(), e);
                    new BugNotification.Builder(context, e).setNotificationId(998)
                            .setEnableHtml(e.getMessage() != null && e.getMessage().contains("</")).setNotificationContentInfoResource(R.string.touch_to_read_more).show();
                }
                else
                {
                    // retry with the next sync
                    return;
                }
            }
            catch (SecurityException e)
            {
                int failCount = incrementFailureCounter(account, "sync_bind_fail_count");
                if (failCount >= 3)
                {
                    Log2.error(TAG, " " + e.getMessage(), e);
                    new BugNotification.Builder(context, e).setNotificationId(998)
                            .setEnableHtml(e.getMessage() != null && e.getMessage().contains("</")).setNotificationContentInfoResource(R.string.touch_to_read_more).show();
                }
                else
                {
                    // retry with the next sync
                    return;
                }
            }
            catch (InterruptedException e)
            {
                int failCount = incrementFailureCounter(account, "sync_bind_fail_count");
                if (failCount >= 3)
                {
                    Log2.error(TAG, " " + e.getMessage(), e);
                    new BugNotification.Builder(context, e).setNotificationId(998)
                            .setEnableHtml(e.getMessage() != null && e.getMessage().contains("</")).setNotificationContentInfoResource(R.string.touch_to_read_more).show();
                }
                else
                {
                    // retry with the next sync
                    return;
                }
            }
            catch (Exception e)
            {
                Log2.error(TAG, " " + e.getMessage(), e);

                // Id 999 keeps unexpected failures apart from the bind failures above.
                new BugNotification.Builder(context, e).setNotificationId(999)
                        .setEnableHtml(e.getMessage() != null && e.getMessage().contains("</"))
                        .setNotificationContentInfoResource(R.string.touch_to_read_more).show();
            }
            catch (OutOfMemoryError e)
            {
                // try to reduce the sync set and reschedule if possible
                if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
                {
                    // the sync set can't be reduced any further
                    new BugNotification.Builder(context, e).show();
                    Log2.debug(TAG, " " + e.getMessage(), e);
                }
                else
                {
                    Log2.error(TAG, "out of memory! Triggering another sync with smaller sync set");
                    // REDUCESYNCSET goes 2, 4, 8 ... 128 with each out-of-memory retry; once it is
                    // above 64 the retries stop and a bug notification is shown instead.
                    if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
                    {
                        extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
                    }
                    else
                    {
                        extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
                    }
                    // The same extras bundle, now carrying the larger reduction value, is passed
                    // to the new sync request.
                    ContentResolver.requestSync(account, authority, extras);
                }
            }
        }
        finally
        {
            // close the log file
            try
            {
                // Runs on every exit path, including the early returns above.
                Log2.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
    }
}
