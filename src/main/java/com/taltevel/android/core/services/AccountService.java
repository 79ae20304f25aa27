/*
 * Builds the account information that bound clients request, from the provider JSON stored in
 * AccountManager user data, and sets up new accounts. createAccountInfo parses the stored
 * "provider" entry into a SafeProvider and asks shouldPing whether to contact the API. If so,
 * pingApi returns a provider that replaces the stored JSON when its getLastModified check passes,
 * and recordPing updates "last-api-ping". If that step throws, the account is still returned
 * unless the check of a_2.a() against the earlier last ping combined with gracePeriod fails.
 * addAccount serializes the provider with providerToJson, stores credentials and defaults,
 * registers periodic syncs and requests a sync for each authority from getSyncAuthorities.
 */
package com.taltevel.android.core.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.taltevel.android.core.R;
import com.taltevel.api.PingService;
import com.taltevel.api.model.PingResult;
import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.taltevel.api.model.basic.ApiPingRequest;
import com.taltevel.api.model.basic.JsonProvider;
import com.taltevel.api.requests.PingRequest;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountServiceBinder;
import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.g.e.c_2;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.g.n.g;
import org.dmfs.p.a_2;
import org.dmfs.p.b_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends DelegatingAccountService
{
    // how long pings may fail after the last successful ping before the account can't be used anymore
    static final b_2 gracePeriod = new b_2(1, 8);

    /**
     * Passes every call to the wrapped provider unchanged except getLastModified, so code that
     * compares modification values always gets a value back even when the stored provider data
     * cannot produce one.
     */
    static final class SafeProvider implements Provider
    {
        private final Provider delegate;


        public SafeProvider(Provider delegate)
        {
            this.delegate = delegate;
        }


        @Override
        public String[] getDomains()
        {
            return delegate.getDomains();
        }


        @Override
        public String getId()
        {
            return delegate.getId();
        }


        /**
         * Catching Exception also covers runtime errors from the delegate. The fallback is the
         * same new a_2(0L) that getLastPing returns when no ping is stored.
         */
        @Override
        public a_2 getLastModified()
        {
            try
            {
                return delegate.getLastModified();
            }
            catch (Exception e)
            {
                // fallback to January, 1st 1970 in case we can't read the value
                return new a_2(0L);
            }
        }


        @Override
        public Iterator<g> getGroups() throws ProtocolException
        {
            return delegate.getGroups();
        }


        @Override
        public String getName()
        {
            return delegate.getName();
        }


        @Override
        public Iterator<ProviderService> getServices() throws ProtocolException
        {
            return delegate.getServices();
        }

    }


    /**
     * The anonymous factory holds the ping, serialization and sync helpers that the binder
     * returned by createAuthenticator calls.
     */
    public AccountService()
    {
        super(new AccountServiceFactory()
        {

            // Binds to this app's own service for action com.taltevel.action.BIND_API, because
            // setPackage limits the intent to the app's package, and passes 10000L to service().
            // It then sends a ping carrying the current provider, the package name and the account
            // name. The c_2 thrown below is caught by createAccountInfo like any other failure and
            // handed to the grace-period check.
            private Provider pingApi(final Context context, final Account account, Provider oldProvider)
                    throws IOException, InterruptedException, TimeoutException, org.dmfs.android.services.binding.exceptions.ServiceException, c_2, ProtocolException
            {
                Log.v("AccountService", "api ping required");

                PingService pingService = new org.dmfs.android.services.binding.connections.ServiceBinder<PingService>(context,
                        new Intent("com.taltevel.action.BIND_API").setPackage(context.getPackageName())).service(10000L);
                PingResult pingResult = pingService.execute(new
                        PingRequest(
                            new ApiPingRequest(
                                oldProvider,
                                context.getPackageName(),
                                account.name)));

                // stop here if the sponsoring date plus the grace period is in the past
                if (pingResult.getSponsoringDate().a(new b_2(1, 366, 0)).b(a_2.a()))
                {
                    throw new c_2("sponsoring and sponsoring grace period expired");
                }

                Log.v("AccountService", "api ping succeeded");

                return pingResult.getProvider();
            }


            // Writes the JSON shape that createAccountInfo later parses from the "provider" user
            // data: id, name, a domains array, last-modified via formatTimestamp, and one services
            // entry per ProviderService with service-type, name and its URI in ASCII form. For a
            // service that has a key store, each alias's certificate is Base64-encoded without
            // line wrapping and framed in PEM BEGIN/END lines under com-taltevel-certificates.
            private String providerToJson(Provider newProvider) throws ProtocolException, JSONException
            {
                JSONObject json = new JSONObject();
                json.put("id", newProvider.getId());
                json.put("name", newProvider.getName());
                JSONArray domainsJson = new JSONArray();
                for (String domain : newProvider.getDomains())
                {
                    domainsJson.put(domain);
                }
                json.put("domains", domainsJson);
                json.put("last-modified", formatTimestamp(newProvider.getLastModified()));

                JSONArray servicesJson = new JSONArray();
                for (Iterator<ProviderService> i = newProvider.getServices(); i.hasNext();)
                {
                    ProviderService ps = i.next();
                    JSONObject s = new JSONObject();
                    s.put("service-type", ps.getServiceType());
                    s.put("name", ps.getName());
                    s.put("uri", ps.getUri().toASCIIString());

                    KeyStore keyStore = ps.getKeyStore();
                    // A null key store leaves the certificates key out entirely rather than
                    // writing an empty array.
                    if (keyStore != null)
                    {
                        List<String> certs = new ArrayList<String>();
                        try
                        {
                            for (String alias : Collections.list(keyStore.aliases()))
                            {
                                certs.add("-----BEGIN CERTIFICATE-----\n" +
                                        android.util.Base64.encodeToString(keyStore.getCertificate(alias).getEncoded(), android.util.Base64.NO_WRAP)
                                        + "\n-----END CERTIFICATE-----");
                            }
                        }
                        catch (CertificateEncodingException | KeyStoreException e)
                        {
                            // Because the failure becomes unchecked, it passes the JSONException
                            // and ProtocolException catches in addAccount. In createAccountInfo it
                            // lands in the catch (Exception) grace-period path.
                            throw new RuntimeException("can't get certificate", e);
                        }

                        s.put("com-taltevel-certificates", new JSONArray(certs));
                    }

                    servicesJson.put(s);
                }
                json.put("services", servicesJson);

                return json.toString();
            }


            // Fills the pattern's six zero-padded fields from j(), k() + 1, l(), m(), n() and o()
            // in that order, so a k() of 0 prints as 01. Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale.
            private String formatTimestamp(a_2 timestamp)
            {
                return String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:%02dZ",
                        timestamp.j(),
                        timestamp.k() + 1,
                        timestamp.l(),
                        timestamp.m(),
                        timestamp.n(),
                        timestamp.o());
            }


            /**
             * Returns <code>true</code> if we should ping the API for changes.
             *
             * The criteria is:
             *  - always if the last ping is older than 31 days
             *  - otherwise only if there was no ping in the current month yet, at random with a probability that rises towards the 26th
             */
            boolean shouldPing(AccountManager accountManager, Account account)
            {
                a_2 now = a_2.a();

                a_2 lastPing = getLastPing(accountManager, account);

                // ping if the last ping is too old
                if (lastPing.a(new b_2(1, 31, 0)).b(now))
                {
                    return true;
                }

                // the first day of the current month
                a_2 startDate = new a_2(a_2.b, now.j(), now.k(), 1, 0, 0, 0);

                // from the 26th on the ping is certain
                double ping = Math.random() * (26L - now.l()) * 16.0;
                // Worked numbers: with now.l() at 10 the factor is 16 * 16 = 256, so ping < 1.0
                // has a 1-in-256 chance; at 25 it is 16, a 1-in-16 chance. At 26 or more the
                // product is zero or negative, so it passes whenever startDate.a(lastPing) holds.
                // Each call draws anew, so repeated createAccountInfo calls raise the overall
                // odds.
                return startDate.a(lastPing) && ping < 1.0;
            }


            // getLastPing reads this string back with a_2.a(String), so the write and the read
            // must keep the same string form.
            void recordPing(AccountManager accountManager, Account account)
            {
                accountManager.setUserData(account, "last-api-ping", a_2.a().toString());
            }


            // An entry that is missing or empty, which TextUtils.isEmpty treats alike, yields new
            // a_2(0L) instead of reaching the parser.
            a_2 getLastPing(AccountManager accountManager, Account account)
            {
                String lastPingStr = accountManager.getUserData(account, "last-api-ping");
                return TextUtils.isEmpty(lastPingStr) ? new a_2(0L) : a_2.a(lastPingStr);
            }


            @Override
            public AccountServiceBinder createAuthenticator(final Context context)
            {
                return new AccountServiceBinder.Stub()
                {

                    // Synchronized so that concurrent binder calls on this stub do not interleave
                    // the read, ping and write steps on the same account's user data. If the
                    // stored provider cannot be parsed, RemoteException is thrown at once, with no
                    // grace period.
                    @Override
                    public synchronized BasicAccount createAccountInfo(Account account) throws RemoteException
                    {
                        Provider provider = null;
                        final AccountManager accountManager = AccountManager.get(context);

                        // Read before any ping attempt, so the grace check in the catch below uses
                        // the value from before this call rather than one that recordPing just
                        // wrote.
                        final a_2 lastPing = getLastPing(accountManager, account);

                        try
                        {
                            JSONObject oldProviderJson = new JSONObject(accountManager.getUserData(account, "provider"));
                            provider = new SafeProvider(new JsonProvider(oldProviderJson));
                            // remember the provider id
                            if (accountManager.getUserData(account, "provider_id") == null)
                            {
                                accountManager.setUserData(account, "provider_id", provider.getId());
                            }
                        }
                        catch (JSONException e)
                        {
                            throw new RemoteException("Can't read provider data.");
                        }
                        catch (ProtocolException e)
                        {
                            throw new RemoteException("Can't read provider data.");
                        }

                        // check if it's time to ping
                        try
                        {
                            // An exception anywhere in this block, such as c_2 from pingApi, a
                            // binding timeout or a providerToJson failure, skips recordPing.
                            // last-api-ping then keeps its previous value and the next call
                            // decides again.
                            if (shouldPing(accountManager, account))
                            {
                                Provider newProvider = pingApi(context, account, provider);

                                // The stored JSON and the returned provider change only when
                                // newProvider.getLastModified().a(...) holds against the current
                                // provider, whose value may be SafeProvider's fallback.
                                if (newProvider.getLastModified().a(provider.getLastModified()))
                                {
                                    // save the new provider
                                    accountManager.setUserData(account, "provider", providerToJson(newProvider));
                                    provider = newProvider;
                                }

                                // The ping is recorded whether or not the provider was replaced,
                                // so a successful ping with unchanged data still resets the
                                // schedule.
                                recordPing(accountManager, account);
                            }
                        }
                        catch (Exception e)
                        {
                            // ping failed, but check if we're within the grace period
                            if (a_2.a().a(lastPing.a(gracePeriod)))
                            {
                                // grace period exceeded, stop here
                                throw new RemoteException("No successful ping within grace period.");
                            }
                        }

                        // provider is either the stored SafeProvider or the freshly pinged
                        // provider; when the grace check passes after a failure, it is the stored
                        // one.
                        return new BasicAccount(account.name, provider);
                    }


                    /**
                     * Add a new account.
                     */
                    @Override
                    public void addAccount(Bundle accountIntent)
                    {
                        // The bundle must hold a smoothsetup Account under "account" and
                        // UserCredentials under "credentials". A missing entry casts to null and
                        // fails on the first dereference.
                        com.taltevel.smoothsetup.model.Account account = (com.taltevel.smoothsetup.model.Account) accountIntent.get("account");
                        Account accountManagerAccount = new Account(account.getAccountId(), context.getString(R.string.account_type));

                        UserCredentials credentials = (UserCredentials) accountIntent.get("credentials");

                        AccountManager accountManager = AccountManager.get(context);
                        // The provider JSON and id are passed as extras to addAccountExplicitly,
                        // so they are stored with the account when it is created.
                        Bundle authTokenExtras = new Bundle();
                        try
                        {
                            authTokenExtras.putString("provider", providerToJson(account.getProvider()));
                            authTokenExtras.putString("provider_id", account.getProvider().getId());

                        }
                        catch (JSONException e)
                        {
                            // Serialization failure here aborts before the account exists; the
                            // second serialization further down only logs.
                            throw new RuntimeException("can't serialize provider", e);
                        }
                        catch (ProtocolException e)
                        {
                            throw new RuntimeException("can't serialize provider", e);
                        }
                        // The credentials' a() and b() values go into both the stored account
                        // secret and the auth token below, each with null as the last argument.
                        accountManager.addAccountExplicitly(accountManagerAccount, new UserCredentialsSecret(context, credentials.a().toString(), credentials.b().toString(), null).toString(), authTokenExtras);

                        // The same "password:" string serves as the authtoken_type user data and
                        // as the token type passed to setAuthToken.
                        accountManager.setUserData(accountManagerAccount, "authtoken_type", "password:");
                        accountManager.setAuthToken(accountManagerAccount, "password:", new UserCredentialsAuthToken(context, credentials.a().toString(), credentials.b().toString(), null).toString());

                        // set some defaults
                        accountManager.setUserData(accountManagerAccount, "SYNCINTERVAL", context.getString(R.string.default_sync_interval));

                        accountManager.setUserData(accountManagerAccount, "sync_im", "true");
                        accountManager.setUserData(accountManagerAccount, "sync_relations", "true");
                        accountManager.setUserData(accountManagerAccount, "socket_timeout", context.getString(R.string.default_socket_timeout));
                        accountManager.setUserData(accountManagerAccount, "sync_phonetic_names", "true");
                        accountManager.setUserData(accountManagerAccount, "no_hostname_verification", Boolean.toString(false));
                        accountManager.setUserData(accountManagerAccount, "PREEMPTIVEAUTH", Boolean.toString(false));
                        accountManager.setUserData(accountManagerAccount, "PERIODICSYNC", Boolean.toString(true));

                        // Repeats the write already made through addAccountExplicitly's extras.
                        // Errors only print a stack trace because the account has been created by
                        // now.
                        try
                        {
                            accountManager.setUserData(accountManagerAccount, "provider", providerToJson(account.getProvider()));
                            accountManager.setUserData(accountManagerAccount, "provider_id", account.getProvider().getId());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        catch (ProtocolException e)
                        {
                            e.printStackTrace();
                        }

                        // setup defaults
                        ContentResolver.setIsSyncable(accountManagerAccount, ContactsContract.AUTHORITY, 0);
                        // Syncable state 0 switches off contacts syncing for this account. The
                        // default_sync_interval resource must parse as an integer or
                        // Integer.parseInt throws after the account is already set up.
                        org.dmfs.sync2.PeriodicSyncHelper.addPeriodicSync(accountManagerAccount, Integer.parseInt(context.getString(R.string.default_sync_interval)), Bundle.EMPTY);

                        // enable the long-term sync
                        Bundle longTermSyncExtras = new Bundle();
                        longTermSyncExtras.putString("sync_window", "long_term");
                        // The long-term sync is registered only for the com.android.calendar
                        // authority with sync_window=long_term. It is separate from the periodic
                        // sync above, which uses empty extras.
                        org.dmfs.sync2.PeriodicSyncHelper.addPeriodicSync(accountManagerAccount, Integer.parseInt(context.getString(R.string.long_term_default_sync_interval)), longTermSyncExtras, "com.android.calendar");
                        accountManager.setUserData(accountManagerAccount, "long_term_sync", "true");
                        accountManager.setUserData(accountManagerAccount, "long_term_sync_interval", context.getString(R.string.long_term_default_sync_interval));
                        accountManager.setUserData(accountManagerAccount, "sync_everything_long_term", context.getResources().getBoolean(R.bool.sync_everything_long_term) ? "true" : "false");

                        // enable automatic sync for all authorities
                        for (String authority : getSyncAuthorities(accountManagerAccount, false, false))
                        {
                            // getSyncAuthorities with both filters false returns each distinct
                            // authority whose sync adapter matches this account type, visible or
                            // not.
                            ContentResolver.setSyncAutomatically(accountManagerAccount, authority, true);
                            Bundle extras = new Bundle();

                            // sync the collections too
                            extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);

                            // The expedited and manual flags ask the sync framework to run this
                            // first sync promptly instead of waiting for the periodic schedule.
                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

                            ContentResolver.requestSync(accountManagerAccount, authority, extras);

                        }
                    }
                };
            }


            // Walks the registered sync adapter types in the order returned and keeps each
            // authority whose account type equals the account's. With synchronizableOnly it also
            // requires isUserVisible(), and with syncableOnly it requires automatic sync to be on.
            // The contains() check prevents duplicates when several adapters share an authority.
            public List<String> getSyncAuthorities(Account account, boolean syncableOnly, boolean synchronizableOnly)
            {
                List<String> authorities = new ArrayList<String>();
                for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes())
                {
                    String authority = syncAdapterType.authority;
                    if (account.type.equals(syncAdapterType.accountType)
                            && (!synchronizableOnly || syncAdapterType.isUserVisible()) && !authorities.contains(authority)
                            && (!syncableOnly || ContentResolver.getSyncAutomatically(account, authority)))
                    {
                        authorities.add(authority);
                    }
                }

                return authorities;
            };

        });
    }

}
