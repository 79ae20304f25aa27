/*
 * Synchronizes the local address books of an account with CardDAV collections on the server.
 * doSync reads account settings, can first run syncAddressBooks to add or remove local address
 * books so they match the server's list, and then walks every enabled local address book. For each
 * book it sets up a CardDavSyncClient, decides whether the sync is one-way, and runs a
 * Synchronator between the server vCards and the local contacts. It then commits the result and
 * stores the server display name as the book's sync version. After the loop it registers push
 * transports for the last book that reported an owner.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.davpush.PushCallback;
import org.dmfs.android.davpush.client.PushServiceClient;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.android.davpush.headers.WasWokenUp;
import org.dmfs.carddav.CardDavSetup;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.contacts.BooleanCondition;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.contacts.ContactsSource;
import org.dmfs.contacts.GroupRegistry;
import org.dmfs.contacts.RawContactCursor;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.resources.Privileged.Privilege;
import org.dmfs.dav.exceptions.DavParseException;
import org.dmfs.dav.reports.SupportedReports;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.log.Log2;
import org.dmfs.sync.ActionDispatcher;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.Synchronator;
import org.dmfs.vcardadapter.VCardSource;

import static org.dmfs.carddav.syncadapter.SyncSettings.*;

public class SyncAdapter extends org.dmfs.sync2.SyncAdapter {

  public static boolean syncContacts = true;
  public static boolean syncGroups = true;
  public static boolean syncNotes = false;

  /**
   * The inherited context field is read only after the base constructor has run, and is then
   * passed to CardDavSetup.init.
   */
  public SyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    CardDavSetup.init(this.context);
  }

  /**
   * Look for address books on the server and sync address book list of users with the address books advertised by the server.
   */
  private void syncAddressBooks(ProviderService carddav, Account account, String authority, ServerSettings serverSettings, boolean forcePreemptiveAuth)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Discovers the server's address books under the service URI and inserts or deletes local
        // address books so both lists match; the authority is marked syncable only when discovery
        // and the local update both succeed.
        Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "connecting");
        String url = carddav.getUri().toASCIIString();
        Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "url " + url);

        // connect to carddav server

        CardDavSyncClient client = new CardDavSyncClient(url);


        // set some options
        try
        {
          // A missing socket_timeout makes Integer.parseInt throw, as does a non-numeric one;
          // either case falls back to the resource default, and if that also fails the client
          // keeps its own timeout.
          client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
        }
        catch (Exception e)
        {
          // fall back to the default timeout
          try {
            client.setSocketTimeout(Integer.parseInt(getContext().getString(R.string.default_socket_timeout)));
          } catch (Exception e2) {
            // don't change timeout
          }
        }

        // set user agent
        String useragent = context.getString(R.string.default_user_agent);
        UserAgentInfo userAgentInfo = new UserAgentInfo(context);
        client.setUserAgent(useragent, userAgentInfo);

        // setup TLS
        if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
        {
          // disable hostname verification
          client.setHostnameVerifier(new AllowAllHostnameVerifier());
        }

        client.setProxy(ProxySettings.getProxyHost(context, account));

        // set trust store and skip the system trust store if a custom trust store has been supplied
        client.setKeyStore(carddav.getKeyStore() != null ? carddav.getKeyStore() : new TrustStore(context).keyStore);
        // A keystore supplied by the service replaces the shared default trust store; in that
        // case, or when paranoid_tls is "true", the system trust store is skipped.
        // Boolean.parseBoolean treats an unset value as false.
        client.setSkipSystemTrustStore(carddav.getKeyStore() != null || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));

        // apply the server settings
        client.addRequestInterceptor(serverSettings);

        // set authentication scheme
        client.setAuthScheme(serverSettings.getAuthScheme(), forcePreemptiveAuth);

      // Every exception inside this block, whether from discovery or from the local provider, ends
      // the method without making the authority syncable.
      try {
        // ask the server for its address books
        Map<String,String> addressBooks = client.discoverAddressBooks(URI.create(url).getRawPath());


        // insert or delete local address book

        if(addressBooks.isEmpty()) {
          // An empty server list leaves all local address books untouched and the authority's
          // syncable state unchanged.
          return;
        }

          ContactsManager contactsManager = new ContactsManager(context, account);
          RawContactCursor allLocalAddressBooks = contactsManager.queryAddressBooks();

          // Collects every local source; the loop below removes each name the server also
          // advertises, so only local-only sources remain. Example: local {A, B}, server {B, C}: C
          // is inserted, B leaves the set, and A is left for deletion.
          Set<String> allLocalAddressNames = new HashSet<String>();
          while (allLocalAddressBooks.hasRow()){

            allLocalAddressBooks.moveToNext();
            allLocalAddressNames.add(allLocalAddressBooks.getSource());

          }
          // Adding physical address books
          for (Map.Entry<String, String>address : addressBooks.entrySet()) {

            // A server URL with no local match is inserted with the server-supplied name as its
            // display value; a known one is removed from the set so it is kept.
            if(!allLocalAddressNames.contains(address.getKey())) {
              Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "adding addressbook "+address.getKey() );
              contactsManager.insertAddressBook(address.getKey(), address.getValue(), false, true);

            } else {
              allLocalAddressNames.remove(address.getKey());
            }
          }


          // deleting missing addressbooks from account contacts list

          allLocalAddressBooks = contactsManager.queryAddressBooks();

          // The re-query provides row ids; only rows whose source is still in the set are deleted,
          // and newly inserted names were never added to the set, so they are not touched.
          while (allLocalAddressBooks.hasRow()){
            allLocalAddressBooks.moveToNext();

            if(allLocalAddressNames.contains(allLocalAddressBooks.getSource())) {
              Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "removing addressbook "+allLocalAddressBooks.getSource() );
              contactsManager.deleteAddressBook(allLocalAddressBooks.getId());
              }

          }

          // commit modifications to content provider
          contactsManager.flushBatches();

      } catch (Exception e) {
        // discovery failed, leave the account as it is
        return;
      }
      // Reached only after a non-empty discovery whose local changes were flushed without an
      // exception.
      ContentResolver.setIsSyncable(account, authority, 1);

  }


  /**
   * Setting the package limits the SYNC_COMPLETE broadcast to receivers in this app's own package.
   */
  private final void sendSyncCompleteBroadcast(Account account) {
    Intent i = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
    i.putExtra("account", account);
    i.setPackage(context.getPackageName());
    context.sendBroadcast(i);
  }

  /**
   * Returns true for early exits (no carddav service, missing permissions, discovery-only mode,
   * throttled requests), false after a DavParseException, and otherwise the AND of each synced
   * book's done flag; any other exception propagates.
   */
  @Override
  public boolean doSync(final Account account, Bundle args, final String authority, ContentProviderClient provider, SyncResult syncResult, final ServerSettings serverSettings) throws Exception {

    // get the carddav service of this account
    ProviderService carddav;

    try {
       // A missing carddav service shows up as NoSuchElementException; the authority is then set
       // to not syncable (0) so the account is no longer synced for it.
       carddav = getAuthenticator(account, "carddav");
    }
    catch (NoSuchElementException e)
    {
      // no carddav - make this authority unsyncable
      Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "no carddav");
      ContentResolver.setIsSyncable(account, authority, 0);
      return true;
    }

    // return if we don't have all required permissions
    if (!checkPermissions(authority)) {
      return true;
    }

    DisplayPhotoLoader.init(context.getApplicationContext());


    final boolean uploadChanges = args.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);


    final boolean enablePush;
    final String enablePushSetting = accountManager.getUserData(account, "enable_push");
    // An explicit "true" enables push and an unset value falls back to the resource default; any
    // other stored value, "false" included, disables it.
    if (Boolean.parseBoolean(enablePushSetting) || (enablePushSetting == null && Boolean.parseBoolean(context.getString(R.string.default_enable_push))))
    {
      enablePush = true;
    }
    else
    {
      enablePush = false;
    }

    final PushServiceClient pushServiceClient = new PushServiceClient(context, account, authority);
    pushServiceClient.setRefreshInterval(604800);

    // get other items

    final String userName = accountManager.getUserData(account, "USER");
    // The account is read-only if its own RO flag is set or if the app resource forces every
    // account read-only.
    final boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO")) || Boolean.parseBoolean(getContext().getString(R.string.force_account_read_only));
    // SRO only takes effect when the sync is also read-only, because it is ANDed with readOnlySync
    // when the Synchronator is built.
    final boolean strictReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
    // read the doPreemtive flag
    final boolean forcePreemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));


    /**
     * Look for address books on the server when initializing or when collections are to be synced
     */
    boolean syncAll = args.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
    // With SYNC_COLLECTIONS only discovery runs and the method returns; with the initialize extra
    // alone, discovery runs and the normal sync follows.
    boolean servicesDiscoverMode = args.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);
    if (servicesDiscoverMode || syncAll) {
      syncAddressBooks(carddav, account, authority, serverSettings, forcePreemptiveAuth);
      if (servicesDiscoverMode) {
        return true;
      }
     }


    // read preferences

    syncIm = Boolean.parseBoolean(accountManager.getUserData(account, "sync_im"));


    syncPhoneticNames = Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names"));
    syncRelations = Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations"));


    groupType = accountManager.getUserData(account, "group_type");
    // The group type is registered only for accounts that may write.
    if (groupType != null && !readOnly) {
        GroupRegistry.registerGroupType(context.getContentResolver(), groupType, account.type, account.name);
    }


    // read CONFLICTPOLICY field
    String policy = accountManager.getUserData(account, "CONFLICTPOLICY");

    X509Certificate cert;
    // extract cert for cert based authentication
    String certchain = accountManager.getUserData(account, "CERT");
    if (certchain != null)
    {
      cert = CertificateCodec.decode(certchain);
    }
    else
    {
      cert = null;
    }
    // limit collection sync
    int defaultSyncLimit = getContext().getResources().getInteger(R.integer.carddav_default_sync_limit);
    // A missing extra reads as 0 and means a full sync (factor 1); larger factors are capped at
    // half the default limit. Example with a limit of 100: an extra of 80 gives 160 > 100, so the
    // factor becomes 50, the batch size 100/50/2 = 1 and the run limit 2.
    int reduceSyncSet = args.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
    if (reduceSyncSet == 0) {
      // full sync
      reduceSyncSet = 1;
    } else if (reduceSyncSet*2 > defaultSyncLimit) {
      reduceSyncSet = defaultSyncLimit / 2;
    }

    if (reduceSyncSet > 1) {
      Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "reducing sync set by factor "+reduceSyncSet);
    }


    // address_book_url is seeded once from URL; it serves as the remote URL for books with no
    // source and is written as their source after a successful sync.
    if(accountManager.getUserData(account, "address_book_url")==null) {
      accountManager.setUserData(account, "address_book_url", accountManager.getUserData(account, "URL"));
    }


    Object dateFormat = ContactsManager.dateFormat;

    // get a ContactsManager, we'll need it several times
    ContactsManager mgr = new ContactsManager(context, account);

    RawContactCursor addressBooks = mgr.queryAddressBooks();


    // One trust store is loaded once and shared by every book's client and by the push
    // registration.
    KeyStore ks = new TrustStore(context).keyStore;

    // push transports and owner of the last address book that supports push

    Map<URI, Transport> transports = null;
    // Each book that reports an owner overwrites owner and transports, so only the last such book
    // is used for push registration after the loop.
    URI owner = null;

    boolean success = true;

    // ############## start actual client sync ##############

    try {
      // sync each address book
      while (addressBooks.hasRow()) {

        addressBooks.moveToNext();

        // skip address books with sync disabled
        if (!addressBooks.isSynced())
        {
          // Disabled books are skipped before any network access and have no effect on the overall
          // success value.
          Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "Not Syncing "+addressBooks.getSource()+" "+userName+ " - sync disabled!");
          continue;
        }

        Account bookAccount = addressBooks.getAccount();
        String storedSyncToken = addressBooks.getSyncVersion();

        GroupRegistry.initialize(context, bookAccount.name, bookAccount.type);

        Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "Syncing "+addressBooks.getSource()+" "+userName);

        // connect to a carddav server
        String syncRemoteUrl = addressBooks.getSource() == null ? accountManager.getUserData(account, "address_book_url") : addressBooks.getSource();
        // A book without a stored source is synced against the account's address_book_url.
        CardDavSyncClient client = new CardDavSyncClient(syncRemoteUrl);
        // set proxy
        client.setProxy(ProxySettings.getProxyHost(context, account));

        if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
        {
          // disable hostname verification
          client.setHostnameVerifier(new AllowAllHostnameVerifier());
        }

        // The WasWokenUp header is added only when push is enabled and the device already holds a
        // registration id.
        String syncId = pushServiceClient.getRegistrationId(account);
        if (syncId != null && enablePush) {
          client.addRequestInterceptor(new WasWokenUp(syncId));
        }

        // set trust store and whether to skip the system trust store
        client.setKeyStore(carddav.getKeyStore() != null ? carddav.getKeyStore() : ks);
        client.setSkipSystemTrustStore(carddav.getKeyStore() != null || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));

        // apply the server settings
        client.addRequestInterceptor(serverSettings);

        client.setPushEnabled(enablePush);

        // set authentication scheme
        client.setAuthScheme(serverSettings.getAuthScheme(), forcePreemptiveAuth);


        // set socket timeout if supplied
        try
        {
          client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
        }
        catch (Exception e)
        {
          // fall back to the default timeout
          try {
            client.setSocketTimeout(Integer.parseInt(getContext().getString(R.string.default_socket_timeout)));
          } catch (Exception e2) {
            // don't change timeout
          }
        }

        // set user agent if one is configured
        String userAgent = context.getString(R.string.default_user_agent);
        // Unlike discovery, the user agent is set here only when the resource string is not empty.
        if (!TextUtils.isEmpty(userAgent))
        {
          UserAgentInfo userAgentInfo = new UserAgentInfo(context);
          client.setUserAgent(userAgent, userAgentInfo);
        }

        // When throttled, the whole sync ends with true: the remaining books are skipped and
        // FULLSYNC is not reset, while the finally block still closes the cursor and unbinds the
        // push client.
        if (!client.throttleRequests())
        {
          return true;
        }

        // authenticate preemptively if the server uses basic authentication
        if ("BASIC".equalsIgnoreCase(client.getAuthSchemeName())) {
          // A server reporting BASIC gets preemptive authentication even when the PREEMPTIVEAUTH
          // flag is false.
          client.setPreemptiveAuthentication(true);
        }

        CardDavAddressbookResource davResource = client.getAddressBookResource();

        // check whether the address book on the server is writable
        boolean remoteReadOnly = !davResource.hasPrivilege(Privilege.write)
            && !davResource.hasPrivilege(Privilege.all)
            && !davResource.hasPrivilege(Privilege.write_content);

        // The remote book counts as read-only only when it grants none of write, all and
        // write-content.
        if (remoteReadOnly) {
          Log2.i("org.dmfs.carddav.syncadapter.SyncAdapter", "address book on server is read-only - switching to one-way-sync");
        }

        boolean readOnlySyncEffective = readOnly || remoteReadOnly;

        if (readOnlySyncEffective) {
          Log2.v("org.dmfs.carddav.syncadapter.SyncAdapter", "one-way-sync enabled or remote is not writable - syncing read only");
        }
        else {
          // Writing is allowed only when neither the account nor the server forces read-only.
          client.allowWrite();
        }


        String pushOwner = davResource.getOwner();
        if (pushOwner != null)
        {
          // register for push
          pushServiceClient.subscribe(pushOwner, null);
          // Subscribes under the owner and keeps the transports and owner URI for the registration
          // after the loop.
          transports = davResource.getSettings();
          owner = davResource.getOwnerUri();
        }
        final boolean readOnlySync = readOnlySyncEffective;

        // create a data source for the local contacts
        ContactsManager bookManager = new ContactsManager(context, bookAccount);
        GroupRegistry groups = new GroupRegistry(context, bookAccount.name, bookAccount.type);

        if (!readOnlySyncEffective) {
          // UIDs are updated only on the local side that may be written back.
          bookManager.updateUids();
        }


        ContactsSource haveData = new ContactsSource(bookManager, groups);


        // reset sync token when local DB is empty
        if (haveData.loadEntities().length == 0) {
          // With no local entities the stored token becomes empty; it then cannot match a
          // non-empty display name, so a sync is forced.
          storedSyncToken = "";
        }

        // ############## prepare collection sync ##############
        boolean performCollectionSync = davResource.hasComponent(SupportedReports.Report.SYNC_COLLECTION.name);

        boolean componentChanged = false;

        String displayName = davResource.getDisplayName();
        // The book is synced when the display name is empty, a single character or different from
        // the stored sync version; with sync-collection support the stored token is sent,
        // otherwise null. Example: stored "abc" and display name "abc" take the reset path, and
        // componentChanged stays false.
        if (TextUtils.isEmpty(displayName) || displayName.length() <= 1 || !displayName.equals(storedSyncToken)) {

          componentChanged = true;

          if (performCollectionSync) {
            client.sync(storedSyncToken);
          }
          else {
            client.sync(null);
          }
        } else {
          Log2.i("org.dmfs.carddav.syncadapter.SyncAdapter", "no changes on remote address book, faking sync-collection");
          client.reset();
        }


        final boolean reEnableJBWorkaround = !"samsung".equalsIgnoreCase(Build.MANUFACTURER);
        // The condition is false-initialised on Samsung devices and true elsewhere; it is handed
        // to the Synchronator as its cancellation, and its cancelled state is checked when the
        // book's done flag is computed.
        Cancellation condition = new BooleanCondition(reEnableJBWorkaround);
        // create a new sync source
        Synchronator mainSource = new Synchronator(
            new VCardSource(client),
            haveData,
            readOnlySync,
            readOnlySync && strictReadOnly,
            condition);

        // limit batch size
        mainSource.setBatchSize(defaultSyncLimit / reduceSyncSet / 2);
        // perform two-way sync
        boolean contactsModified;

        // Batch size and run limit use integer division by the reduction factor. A null policy
        // takes the conflict-checking dispatcher unless the sync is read-only.
        if (TextUtils.equals(policy, "server") || readOnlySync) {
          // just use the peer version
          contactsModified = mainSource.run(new ActionDispatcher(1),defaultSyncLimit / reduceSyncSet);
        } else {
          // default: look for conflicts
          contactsModified = mainSource.run(new ActionDispatcher(2),defaultSyncLimit / reduceSyncSet);
        }


        // Continuing here skips the commit, the token update and the success update, so a removed
        // account never lowers the overall result.
        if (!hasAccount(bookAccount)) {
          // account vanished during sync, don't do anything
          Log2.w("org.dmfs.carddav.syncadapter.SyncAdapter", "account has been removed during sync, not committing changes");
          sendSyncCompleteBroadcast(bookAccount);
          continue;
        }


        // commit changes
        mainSource.sync();
        groups.flush();

        // The client is shut down after the commit but before the token is stored; the later token
        // step still reads hasMoreToCome and the display name from it.
        client.shutdown2();

        // A second check covers an account removed while the changes were being committed; the
        // stored token then stays unchanged.
        if (!hasAccount(bookAccount)) {
          // account vanished during commit cleanup and abort
          Log2.w("org.dmfs.carddav.syncadapter.SyncAdapter", "account has been removed during commit, not storing sync token");
          sendSyncCompleteBroadcast(bookAccount);
          continue;
        }


        // store the new sync token only when the sync was successful
        if (contactsModified) {

          // A photo sync is requested only when the server has nothing more to send and the book
          // was actually synced rather than reset.
          if (!client.hasMoreToCome() && componentChanged)
          {
            PhotoSyncService.requestPhotoSync(context, bookAccount);
          }

          bookManager.enableAggregation();
          sendSyncCompleteBroadcast(bookAccount);
          // The display name is stored as the sync version, and the next run compares it with the
          // server value to decide whether to sync.
          String newSyncToken = davResource.getDisplayName();


          // A book synced from address_book_url gets that URL recorded as its source, so later
          // runs use it directly.
          if(addressBooks.getSource() == null) {
            mgr.updateSource(addressBooks.getId(), accountManager.getUserData(account, "address_book_url"));
          }


          // Stored only when the Synchronator reported a successful run, so a failed run repeats
          // with the old token next time.
          mgr.updateSyncVersion(addressBooks.getId(), newSyncToken);
          Log2.i("org.dmfs.carddav.syncadapter.SyncAdapter", "storing synctoken: "+newSyncToken);
        }

        // this address book is done if the sync succeeded and no more data has to be fetched
        boolean bookDone = contactsModified && !client.hasMoreToCome() && !condition.isCancelled();

        // A book counts as done only when it was modified, no more data is pending and the
        // condition was not cancelled; any book that is not done makes the whole sync return
        // false.
        success &= bookDone;

      }

      // Registration happens once, after all books, using the last owner found; the callback adds
      // the server settings to the push HTTP client, and the no_hostname_verification flag applies
      // here too.
      if (owner != null && enablePush) {
        pushServiceClient.registerTransport(transports, owner, ks,
            Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) ? new AllowAllHostnameVerifier() : null,
            new PushCallback() {
              @Override
              public void prepareHttpClient(AbstractHttpClient httpClient) {
                httpClient.addRequestInterceptor(serverSettings);
              }
            });
      }

    } catch (DavParseException e) {
      // sync failed, rediscover the address books
      syncAddressBooks(carddav, account, authority, serverSettings, forcePreemptiveAuth);
      // Only parse errors trigger a fresh discovery and a false result; other exceptions escape
      // after the finally block.
      return false;
    }
    finally {

      // Runs for returns inside the try as well, including the throttled exit.
      addressBooks.close();

      pushServiceClient.unbind();
    }

    // FULLSYNC is cleared whenever the loop finishes without a throttle or parse-error exit, even
    // if some book was not done.
    accountManager.setUserData(account, "FULLSYNC", "false");

    return success;


  }

}
