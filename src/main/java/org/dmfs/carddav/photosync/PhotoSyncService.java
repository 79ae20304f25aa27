/*
 * Downloads contact photos that are flagged for sync and stores them in the contacts provider.
 * requestPhotoSync looks for photo data rows of the account whose SYNC3 column is 1 and, if there
 * are any, starts this service, which initializes DisplayPhotoLoader and hands the account to a
 * worker thread. The thread resolves the account's single address book and builds a CardDAV client
 * from its account user data. It then repeatedly takes the first flagged row: a URL in SYNC2 is
 * fetched, cropped, scaled and written back as JPEG, a row without a SYNC1 digest gets one, and a
 * row that yields nothing is unflagged. Each row is committed in its own batch before the next
 * query, and the service stops itself when the loop ends or fails.
 */
package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountService;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.addressbook.AccountAddressbookFilter;
import org.dmfs.android.addressbook.AddressbookCursorSource;
import org.dmfs.android.addressbook.FilteredIterable;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.SecretProvider;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.android.cursors.projections.MultiProjection;
import org.dmfs.android.services.binding.BoundService;
import org.dmfs.android.services.binding.connections.ServiceBinder;
import org.dmfs.android.services.binding.exceptions.ServiceException;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.contacts.entities.PhotoEntity2;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.iterators.decorators.FilteredIterator;
import org.dmfs.log.Log2;
import org.dmfs.sync2.SyncAdapter;
import org.dmfs.tools.CertificateCodec;

public final class PhotoSyncService extends Service
{
    /**
     * Returns true only when a sync was actually started, so a caller can tell whether any flagged
     * photo rows existed for the account.
     */
    public static boolean requestPhotoSync(Context context, Account account)
    {
        if (hasPhotosToSync(context, account)) {
            Intent i = new Intent(context, PhotoSyncService.class);
            i.putExtra("account", account);
            Log2.debug(PhotoSyncService.class.getCanonicalName(), "photo sync necessary, calling serivce");
            // From Android O on, a background app may not start a plain service, so the foreground
            // variant is used; onStartCommand then has to call startForeground for it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(i);
            }
            else {
                context.startForegroundService(i);
            }
            return true;
        }
        return false;
    }


    /**
     * Only counts the matching rows; a null cursor counts as nothing to sync. The selection is the
     * same one the worker loop uses, so the two agree on which rows are pending.
     */
    private static boolean hasPhotosToSync(Context context, Account account)
    {
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]
                        {
                            Data._ID
                        }, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
                new String[]
                        {
                            account.name, account.type, Photo.CONTENT_ITEM_TYPE
                        }, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log2.debug(PhotoSyncService.class.getCanonicalName(), "photo sync service called");
        // Must run before the thread is built, because the PhotoSyncThread constructor calls
        // DisplayPhotoLoader.getInstance, which throws if init was never called. A repeated init
        // keeps the first instance.
        DisplayPhotoLoader.init(getApplicationContext());
        // A null intent starts no thread; on O and later the foreground notification is still
        // posted below, and nothing stops the service on that path.
        if (intent != null) {
            new PhotoSyncThread(this, (Account) intent.getParcelableExtra("account")).start();
        }

        // Creating a channel with an existing id leaves it in place, so repeated starts are
        // harmless. The minimal importance keeps the required foreground notification unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("photosync", "PhotoSync", NotificationManager.IMPORTANCE_MIN));
            startForeground(-3,
                    new NotificationCompat.Builder(this, "photosync").setSmallIcon(org.dmfs.carddav.lib.R.drawable.ic_24_sync_white).setContentTitle("Syncing photos").build());
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent; a new requestPhotoSync call is needed.
        return START_NOT_STICKY;

    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Runs one sync pass for one account. Each onStartCommand with an intent creates its own
     * thread.
     */
    private final class PhotoSyncThread extends Thread
    {
        private final Context context;
        private final Account account;
        private final Uri dataUri;
        /**
         * Read once from DisplayPhotoLoader, which falls back to 256 when the provider's maximum
         * display photo size cannot be queried; it bounds the square JPEG written by
         * buildPhotoUpdate.
         */
        private final int maxDimension;


        public PhotoSyncThread(Context context, Account account)
        {
            this.context = context;
            this.account = account;
            this.maxDimension = DisplayPhotoLoader.getInstance().getMaxDimension();
            // All writes go through this URI. CALLER_IS_SYNCADAPTER=true makes the contacts
            // provider treat the updates as sync adapter writes, so they are not marked as local
            // edits.
            this.dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }


        /**
         * Exactly one address book must match the account: none or more than one throws
         * IllegalArgumentException. Since run calls this outside the per-row catch, that exception
         * reaches the Throwable handler and shows a bug notification.
         */
        private Account resolveAddressBookAccount(Context context, Account account) throws IOException
        {
            CursorIterator<Row> iterator = new FilteredIterable<>(new AccountAddressbookFilter(account),
                    new AddressbookCursorSource(context, new MultiProjection(RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE))).open();
            try {
                if (iterator.hasNext()) {
                    Row addressbook = iterator.next();
                    Account a = new Account(addressbook.values().data(RawContacts.ACCOUNT_NAME, z -> z).value(),
                            addressbook.values().data(RawContacts.ACCOUNT_TYPE, z -> z).value());
                    if (iterator.hasNext()) {
                        throw new IllegalArgumentException("Multiple addressbooks for account " + account);
                    }
                    return a;
                }
                throw new IllegalArgumentException("No addressbook for account " + account);
            }
            finally {
                // Closing in finally releases the underlying cursor on every path, including both
                // throws.
                iterator.close();
            }
        }


        /**
         * Binds this app's own AccountService, fetches the account and returns the first provider
         * service whose type equals the given string, for example carddav. The binding is released
         * in finally whether the lookup succeeds or throws.
         */
        public ProviderService lookupAccountService(Account account, final String type) throws RemoteException, InterruptedException, TimeoutException,
                ServiceException, ProtocolException {
            BoundService<AccountService> accountServiceProvider = new ServiceBinder<>(context,
                    new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName()), AccountService.Stub::asInterface);
            try {
                BasicAccount acc = accountServiceProvider.service(100000L).getAccount(account);
                return new FilteredIterator<>(acc.getProvider().getServices(), service -> type.equals(service.getServiceType())).next();
            }
            finally {
                accountServiceProvider.disconnect();
            }
        }


        /**
         * Returns null, which run turns into an unflag update, when the URL is null, does not
         * start with http, or the fetch returns no data.
         */
        private ContentProviderOperation buildPhotoUpdate(CardDavSyncClient cardDAV, long id, String rawPhotoUrl, String clipRect) throws DavWrappedException, DavException
        {
            if (rawPhotoUrl != null && rawPhotoUrl.startsWith("http")) {
                String photoUrl;
                // Handles a URL stored with backslash-escaped colons, such as http\:, by removing
                // the backslashes through CertificateCodec.removeAll before fetching.
                if (rawPhotoUrl.startsWith("http\\:") || rawPhotoUrl.startsWith("https\\:")) {
                    Log2.info(PhotoSyncService.class.getCanonicalName(), "improperly quoted url found " + rawPhotoUrl);
                    photoUrl = CertificateCodec.removeAll(rawPhotoUrl, "\\");
                }
                else {
                    photoUrl = rawPhotoUrl;
                }
                Log2.debug(PhotoSyncService.class.getCanonicalName(), "downloading photo from " + photoUrl);
                byte[] photo = cardDAV.fetchResource(photoUrl);
                if (photo != null) {
                    // Throws IllegalArgumentException if the downloaded bytes cannot be decoded;
                    // run catches that and unflags the row.
                    PhotoCropper cropper = new PhotoCropper(photo);
                    // The clip rectangle from SYNC4 is applied first, then the box is squared
                    // around its centre and scaled so neither side exceeds maxDimension. For a
                    // 1200x800 image and maxDimension 720: square 800x800, scale 0.9, scaled width
                    // 720.
                    PhotoEntity2.applyClipRect(cropper, clipRect);
                    cropper.cropToSquare();
                    cropper.scaleToFit(maxDimension, maxDimension);
                    int quality;

                    // Smaller images get higher JPEG quality: a scaled width of 720 lands in the
                    // middle band and is encoded at 90, while 256 or less gets 97 and 1080 or more
                    // gets 85.
                    if (cropper.getScaledWidth() <= 256) {
                        quality = 97;
                    }
                    else if (cropper.getScaledWidth() < 1080) {
                        quality = 90;
                    }
                    else {
                        quality = 85;
                    }

                    // If no crop or scale was needed, encodeJpeg returns the downloaded bytes
                    // unchanged instead of re-encoding them.
                    photo = cropper.encodeJpeg(quality);

                    ContentProviderOperation.Builder o = ContentProviderOperation.newUpdate(dataUri);
                    o.withSelection(Data._ID + "=" + id, null);
                    o.withValue(Photo.PHOTO, photo);
                    // SYNC3 stays 1 and SYNC1 is emptied, so the row is still flagged with no
                    // digest; the re-query in run then computes the digest and clears the flag.
                    o.withValue(Data.SYNC3, 1);
                    o.withValue(Data.SYNC1, "");

                    if (photo != null) {
                        Log2.debug(PhotoSyncService.class.getCanonicalName(), "image length: " + photo.length);
                    }
                    return o.build();
                }
            }
            return null;
        }


        /**
         * Prefers an MD5 of the full display photo file and falls back to the blob in the PHOTO
         * column when no display photo can be read. Setting SYNC3 to 0 takes the row out of the
         * pending set.
         */
        private ContentProviderOperation buildDigestUpdate(long id, long photoId, byte[] photo)
        {
            String digest = DisplayPhotoLoader.getInstance().computeDigest("MD5", photoId);
            if (digest == null) {
                // no digest of the display photo available, calculate it from the photo data
                digest = CertificateCodec.toHex("", CertificateCodec.digest("MD5", photo));
            }
            ContentProviderOperation.Builder o = ContentProviderOperation.newUpdate(dataUri);
            o.withSelection(Data._ID + "=" + id, null);
            o.withValue(Data.SYNC1, digest);
            o.withValue(Data.SYNC3, 0);
            Log2.debug(PhotoSyncService.class.getCanonicalName(),
                    "updating digest for " + id + ": " + digest);
            return o.build();
        }


        /**
         * Clears the sync flag of a photo row that can't be stored, so that it isn't selected again.
         */
        private ContentProviderOperation buildUnflagUpdate(long id)
        {
            // Without this, a row whose photo cannot be stored would stay flagged and be returned
            // first by every loop query, so the loop would never end.
            return ContentProviderOperation.newUpdate(dataUri).withSelection(Data._ID + "=?", new String[] { String.valueOf(id) })
                    .withValue(Data.SYNC3, 0).build();
        }


        public void run()
        {
            SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

            try {
                // The stored file log count is reduced by one and floored at 0, for example the
                // default 6 becomes 5.
                Log2.setFileLogCount(context, Math.max(prefs.getInt("file_log_count", 6) - 1, 0));
                int loglevel = Integer.parseInt(prefs.getString("file_log_level", String.valueOf(8)));
                // Level 8, the default, turns file logging off by setting the file count to 0; any
                // other level opens a photosync log file and sets the log level to 1.
                if (loglevel != 8) {
                    Log2.open(context, "photosync", true);
                    Log2.setLogLevel(1);
                }
                else {
                    Log2.setFileLogCount(context, 0);
                }
                Log2.setFileLogLevel(loglevel);
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }

            try {
                Account addressbookAccount = resolveAddressBookAccount(context, account);
                AccountManager accountManager = AccountManager.get(context);
                String dataService = accountManager.getUserData(addressbookAccount, "DATASERVICES");
                // An empty or missing DATASERVICES value becomes -1 before the network check.
                int id = TextUtils.isEmpty(dataService) ? -1 : Integer.parseInt(dataService);
                boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(addressbookAccount, "PREEMPTIVEAUTH"));
                String honourBackgroundDataSetting = accountManager.getUserData(addressbookAccount, "HONOURBACKGROUNDDATA");

                if (SyncAdapter.canSyncOnNetwork(context, id, false, honourBackgroundDataSetting)) {
                    String secretType = accountManager.getUserData(addressbookAccount, "authtoken_type");
                    // Accounts without an authtoken_type fall back to the password secret type.
                    if (secretType == null) {
                        secretType = "password:";
                    }

                    SecretProvider secret = SecretStore.forType(context, secretType).getLoader(context, addressbookAccount);
                    CardDavSyncClient client = new CardDavSyncClient(lookupAccountService(addressbookAccount, "carddav").getUri().toString());
                    ServerSettings settings = secret.getServerSettings(context);

                    // The boolean user data flags default to false when absent, because
                    // Boolean.parseBoolean returns false for null.
                    if (Boolean.parseBoolean(accountManager.getUserData(addressbookAccount, "no_hostname_verification"))) {
                        client.setHostnameVerifier(new AllowAllHostnameVerifier());
                    }
                    client.setKeyStore(new TrustStore(context).keyStore);
                    client.setSkipSystemTrustStore(Boolean.parseBoolean(accountManager.getUserData(addressbookAccount, "paranoid_tls")));
                    client.addRequestInterceptor(settings);

                    String cert = accountManager.getUserData(addressbookAccount, "CERT");
                    if (cert != null) {
                        // A certificate saved with the account is decoded and added as trusted for
                        // this client in addition to the key store.
                        client.addTrustedCertificate(CertificateCodec.decode(cert));
                    }
                    BatchOperations exec = new BatchOperations(context.getContentResolver(), ContactsContract.AUTHORITY);
                    boolean hasPictures = false;
                    // repeat until there are no more photos to sync
                    while (true) {
                        long id1 = -1;
                        Cursor cursor = context.getContentResolver()
                                .query(Data.CONTENT_URI,
                                        new String[]
                                                {
                                                        Data._ID,
                                                        Photo.SYNC2,
                                                        Photo.SYNC4,
                                                        Photo.SYNC1,
                                                        Photo.PHOTO_FILE_ID,
                                                        Photo.PHOTO
                                                },
                                        RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
                                        new String[]
                                                {
                                                        account.name, account.type, Photo.CONTENT_ITEM_TYPE
                                                }, null);
                        try {
                            // The loop ends when no flagged row remains or the query returns null.
                            if (cursor == null || !cursor.moveToFirst()) {
                                break;
                            }
                            id1 = cursor.getLong(0);
                            ContentProviderOperation op;
                            String photoUrl = cursor.getString(1);
                            // A row with an http URL is downloaded; otherwise a row with an empty
                            // SYNC1 gets a digest, and a row with neither gets op null and is
                            // unflagged below.
                            if (photoUrl != null && photoUrl.startsWith("http")) {
                                op = buildPhotoUpdate(client, cursor.getLong(0), photoUrl, cursor.getString(2));
                                if (op != null) {
                                    // Once set, hasPictures stays true for the rest of the run, so
                                    // every later row also goes through the re-query below.
                                    hasPictures = true;
                                }
                            }
                            else if (TextUtils.isEmpty(cursor.getString(3))) {
                                // sync digest missing
                                op = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                            }
                            else {
                                op = null;
                            }
                            if (op != null) {
                                exec.addOperation(op);
                            }
                            else {
                                // nothing to store for this row (the download failed): unflag it, else it is selected again forever
                                exec.addOperation(buildUnflagUpdate(id1));
                            }
                            // Committing here, before the re-query, is what makes the downloaded
                            // photo and its file id visible to the second query.
                            exec.execute();
                            // once a photo has been downloaded, re-query the row to store a digest if it still has none
                            if (hasPictures) {
                                cursor.close();
                                // The selection still requires SYNC3=1, so a row just unflagged or
                                // given a digest is not found and only an empty batch is executed.
                                cursor = context.getContentResolver()
                                        .query(Data.CONTENT_URI,
                                                new String[]
                                                        {
                                                                Data._ID,
                                                                Photo.SYNC2,
                                                                Photo.SYNC4,
                                                                Photo.SYNC1,
                                                                Photo.PHOTO_FILE_ID,
                                                                Photo.PHOTO
                                                        },
                                                Data._ID + "=" + id1 + " AND " + Data.SYNC3 + "=1",
                                                null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    // After a photo update SYNC1 was set to empty, so this
                                    // computes the digest from the newly stored photo and clears
                                    // the flag in the same way as the first branch.
                                    if (TextUtils.isEmpty(cursor.getString(3))) {
                                        // sync digest still missing, calculate one from the stored photo
                                        op = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                                        if (op != null) {
                                            exec.addOperation(op);
                                        }
                                    }
                                }
                                exec.execute();
                            }
                        }
                        catch (IllegalStateException | IllegalArgumentException e) {
                            e.printStackTrace();
                            if (id1 >= 0) {
                                exec.addOperation(buildUnflagUpdate(id1));
                                exec.execute();
                            }
                        }
                        finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                else {
                    Log2.info(PhotoSyncService.class.getCanonicalName(), "insufficient connectivity: not syncing photos of " + account.name);
                }
            }
            catch (AuthenticatorException e) {
                e.printStackTrace();
            }
            catch (DavWrappedException e3) {
                e3.printStackTrace();
            }
            catch (DavException e4) {
                e4.printStackTrace();
            }
            catch (IOException e5) {
                e5.printStackTrace();
            }
            catch (Throwable e6) {
                BugNotification.Builder bBuilder = new BugNotification.Builder(context, e6);
                bBuilder.setEnableHtml(e6.getMessage() != null && e6.getMessage().contains("</"));
                bBuilder.show();
                Log2.error(PhotoSyncService.class.getCanonicalName(), " " + e6.getMessage(), e6);
            }
            finally {
                // Runs on every exit path: the log file is closed, the foreground notification
                // removed and the service stopped.
                try {
                    Log2.close();
                    PhotoSyncService.this.stopForeground(true);
                    PhotoSyncService.this.stopSelf();
                }
                catch (IOException e7) {
                    e7.printStackTrace();
                }
            }
        }
    }
}
