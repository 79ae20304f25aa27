/*
 * Creates the account-service binder through which accounts are added to the Android
 * AccountManager and their provider data is served back. addAccount serializes the provider with
 * providerToJson, stores it as user data together with the credentials and sync settings, and then
 * schedules and starts syncs. createAccountInfo later rebuilds the provider from that JSON. When
 * isPingDue says so, it asks the bound API service for a fresh provider through requestApiPing and
 * rewrites the stored JSON and the "last-api-ping" value. The three ping helpers share that one
 * user data key: storePingTime writes it, lastPingTime reads it and isPingDue decides from it.
 */
package com.taltevel.icloud.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.taltevel.api.PingService;
import com.taltevel.api.model.PingResult;
import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.taltevel.api.model.basic.ApiPingRequest;
import com.taltevel.api.model.basic.JsonProvider;
import com.taltevel.api.requests.PingRequest;
import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.model.BasicAccount;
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

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.g.e.c_2;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.p.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account service factory that creates accounts and keeps their provider data up to date.
 */
class AccountSetupFactory implements DelegatingAccountService.AccountServiceFactory
{
    /**
     * Send a ping request to the Api service.
     *
     * @return the provider returned by the Api service
     */
    private Provider requestApiPing(Context context, Account account, Provider provider) throws IOException, InterruptedException, TimeoutException, org.dmfs.android.services.binding.exceptions.ServiceException, c_2, org.dmfs.http.exceptions.ProtocolException
    {
        Log.v("ICloudAccountService", "api ping required");

        // Binds by action and limits the intent to this app's own package, so only a service
        // declared by this app can be resolved; the 10000L argument is passed to service(...) as
        // its limit.
        PingService service = (PingService) new org.dmfs.android.services.binding.connections.ServiceBinder<>(context,
                new Intent("com.taltevel.action.BIND_API").setPackage(context.getPackageName())).service(10000L);

        // The request carries the currently stored provider, this app's package name and the
        // Android account name.
        PingResult pingResult = service.execute(new PingRequest(
                new ApiPingRequest(provider, context.getPackageName(), account.name)));

        // When the sponsoring date, combined through a(...) with b_2(1, 366, 0), satisfies b(...)
        // against a_2.a(), c_2 is thrown; createAccountInfo catches it like any other ping failure
        // and applies its grace check.
        if (pingResult.getSponsoringDate().a(new org.dmfs.p.b_2(1, 366, 0)).b(a_2.a()))
        {
            throw new c_2("sponsoring and sponsoring grace period expired");
        }

        Log.v("ICloudAccountService", "api ping succeeded");

        // Returns the provider from the response unchanged; the caller decides by a last-modified
        // comparison whether it replaces the stored one.
        return pingResult.getProvider();
    }


    /**
     * Serialize a provider as JSON string.
     */
    private String providerToJson(Provider provider) throws org.dmfs.http.exceptions.ProtocolException, JSONException
    {
        // The stored string is read back through JsonProvider in the account loader, so these keys must stay
        // in step with what it expects.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", provider.getId());
        jsonObject.put("name", provider.getName());

        JSONArray domains = new JSONArray();
        for (String domain : provider.getDomains())
        {
            domains.put(domain);
        }

        jsonObject.put("domains", domains);
        // last-modified is written as text by formatTimestamp, not as the toString() form that
        // storePingTime uses for the ping time.
        jsonObject.put("last-modified", formatTimestamp(provider.getLastModified()));

        JSONArray services = new JSONArray();
        Iterator<ProviderService> iterator = provider.getServices();
        while (iterator.hasNext())
        {
            ProviderService service = iterator.next();
            JSONObject serializedSservice = new JSONObject();
            serializedSservice.put("service-type", service.getServiceType());
            serializedSservice.put("name", service.getName());
            // toASCIIString percent-encodes any non-ASCII characters, so the stored URI is plain
            // ASCII text.
            serializedSservice.put("uri", service.getUri().toASCIIString());

            // A service without a key store gets no com-taltevel-certificates key at all, rather
            // than an empty array.
            KeyStore keyStore = service.getKeyStore();
            if (keyStore != null)
            {
                List<String> certs = new ArrayList<>();
                try
                {
                    // Each alias becomes one PEM-style block; Base64 with NO_WRAP puts the whole
                    // encoding on a single line between the BEGIN and END markers.
                    for (String alias : Collections.list(keyStore.aliases()))
                    {
                        certs.add("-----BEGIN CERTIFICATE-----\n"
                                + android.util.Base64.encodeToString(keyStore.getCertificate(alias).getEncoded(), android.util.Base64.NO_WRAP)
                                + "\n-----END CERTIFICATE-----");
                    }
                }
                catch (CertificateEncodingException | KeyStoreException e)
                {
                    // Rethrown unchecked, so in addAccount it passes the JSONException and
                    // ProtocolException handlers, while in createAccountInfo the broad catch
                    // around the ping step takes it.
                    throw new RuntimeException("can't get certificate", e);
                }

                serializedSservice.put("com-taltevel-certificates", new JSONArray(certs));
            }

            services.put(serializedSservice);
        }

        jsonObject.put("services", services);

        return jsonObject.toString();
    }


    /**
     * Writes six integer fields as zero-padded text in the fixed shape 0000-00-00T00:00:00Z.
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. The second field is
     * printed as k() + 1, so a k() of 0 prints 01.
     */
    private String formatTimestamp(a_2 timestamp)
    {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:%02dZ", timestamp.j(), timestamp.k() + 1,
                timestamp.l(), timestamp.m(), timestamp.n(), timestamp.o());
    }


    /**
     * Returns whether an Api ping is due for the given account.
     */
    final boolean isPingDue(AccountManager accountManager, Account account)
    {
        // now is read once, so both rules and the random weighting use the same value.
        a_2 now = a_2.a();
        a_2 lastPingTime = lastPingTime(accountManager, account);

        // First rule: if lastPingTime, combined with b_2(1, 31, 0), satisfies b(now), a ping is
        // due at once. An account without stored ping data reaches this with new a_2(0L).
        if (lastPingTime.a(new org.dmfs.p.b_2(1, 31, 0)).b(now))
        {
            return true;
        }

        // Second rule: atUpdateWindow, built from now.j() and now.k() with fixed fields, must
        // satisfy a(lastPingTime), and a random draw must pass 16 * random * (26 - now.l()) < 1.
        // For now.l() = 25 that is random < 1/16, for now.l() = 10 it is random < 1/256, and for
        // now.l() of 26 or more the product is never positive, so the draw always passes.
        a_2 atUpdateWindow = new a_2(a_2.b, now.j(), now.k(), 1, 0, 0, 0);

        // the chances that we get an update during the window are the higher the longer we wait
        // after the window, so that updates are spread more or less equally over all acounts.
        return atUpdateWindow.a(lastPingTime) && 16 * Math.random() * (26 - now.l()) < 1;
    }


    /**
     * Store the current time as last ping time.
     */
    final void storePingTime(AccountManager accountManager, Account account)
    {
        // The value is stored as toString() text, and lastPingTime parses the same key with
        // a_2.a(String), so the two must agree on that format.
        accountManager.setUserData(account, "last-api-ping", a_2.a().toString());
    }


    /**
     * Return the last ping time.
     */
    final a_2 lastPingTime(AccountManager accountManager, Account account)
    {
        String lastPing = accountManager.getUserData(account, "last-api-ping");
        // A missing or empty value yields new a_2(0L) without a parse attempt.
        return TextUtils.isEmpty(lastPing) ? new a_2(0L) : a_2.a(lastPing);
    }


    @Override
    public com.taltevel.smoothsetup.services.AccountServiceBinder createAuthenticator(final Context context)
    {
        // Each call returns a new anonymous stub; it keeps context for AccountManager access and
        // uses the enclosing factory's helpers.
        return new com.taltevel.smoothsetup.services.AccountServiceBinder.Stub()
        {
            // synchronized on the stub, so concurrent calls through one binder cannot interleave
            // their reads, their ping and their writes of the same user data.
            @Override
            public synchronized BasicAccount createAccountInfo(Account account) throws RemoteException
            {
                AccountManager accountManager = AccountManager.get(context);
                // Read before any ping, so the grace check in the catch block below uses the time
                // stored before this call.
                a_2 lastPingTime = lastPingTime(accountManager, account);

                Provider provider;

                try
                {
                    // Wrapping in DelegatingProvider lets the comparison below use new a_2(0L)
                    // when the stored JSON has no readable last-modified.
                    provider = new ICloudAccountService.DelegatingProvider(new JsonProvider(
                            new JSONObject(accountManager.getUserData(account, "provider"))));

                    if (accountManager.getUserData(account, "provider_id") == null)
                    {
                        // add the provider id if it's missing
                        accountManager.setUserData(account, "provider_id", provider.getId());
                    }
                }
                catch (JSONException | org.dmfs.http.exceptions.ProtocolException e)
                {
                    // Unreadable stored JSON is fatal: the caller gets a RemoteException and no
                    // ping is tried.
                    throw new RemoteException("Can't read provider data.");
                }

                try
                {
                    if (isPingDue(accountManager, account))
                    {
                        Provider newProvider = requestApiPing(context, account, provider);
                        // The stored JSON is replaced only when the new provider's last-modified
                        // satisfies a(...) against the stored one; otherwise the stored provider
                        // stays in use.
                        if (newProvider.getLastModified().a(provider.getLastModified()))
                        {
                            accountManager.setUserData(account, "provider", providerToJson(newProvider));
                            provider = newProvider;
                        }
                        // Runs after every ping that returned, whether or not the provider was
                        // replaced, which moves the base that isPingDue measures from. Any earlier
                        // failure leaves the old time stored.
                        storePingTime(accountManager, account);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the ping step, including c_2 and unchecked ones from
                    // providerToJson, is swallowed. It only becomes a RemoteException when a_2.a()
                    // satisfies a(...) against lastPingTime combined with
                    // ICloudAccountService.gracePeriod; otherwise the stored provider is returned.
                    if (a_2.a().a(lastPingTime.a(ICloudAccountService.gracePeriod)))
                    {
                        // grace period expired
                        throw new RemoteException("No successful ping within grace period.");
                    }
                }

                return new BasicAccount(account.name, provider);
            }


            @Override
            public void addAccount(Bundle accountData)
            {
                // The bundle must hold a smoothsetup Account under "account" and UserCredentials
                // under "credentials"; if either is missing, its first use throws a
                // NullPointerException.
                com.taltevel.smoothsetup.model.Account account = (com.taltevel.smoothsetup.model.Account) accountData.get("account");
                Account androidAccount = new Account(account.getAccountId(), context.getString(R.string.account_type));

                UserCredentials credentials = (UserCredentials) accountData.get("credentials");

                AccountManager am = AccountManager.get(context);

                // These values only take effect when addAccountExplicitly creates the account; for
                // an existing account the same keys are written again with setUserData further
                // down.
                Bundle userData = new Bundle();
                try
                {
                    userData.putString("provider", providerToJson(account.getProvider()));
                    userData.putString("provider_id", account.getProvider().getId());
                }
                catch (JSONException | org.dmfs.http.exceptions.ProtocolException e)
                {
                    // A serialization failure is only logged, and the account is still added
                    // without provider data in this bundle.
                    e.printStackTrace();
                }

                // The token text is split at its first colon. For "abc:xyz" the secret gets "xyz"
                // and authtoken_type gets "abc:". Without a colon, indexOf gives -1, so the whole
                // text goes into the secret and authtoken_type is empty.
                String authToken = credentials.b().toString();

                String secret = new UserCredentialsSecret(context, credentials.a().toString(),
                        authToken.substring(authToken.indexOf(':') + 1), null).toString();
                // an existing account, whose password the password wizard renews, is not added again but gets the new password
                if (!am.addAccountExplicitly(androidAccount, secret, userData))
                {
                    am.setPassword(androidAccount, secret);
                }

                am.setUserData(androidAccount, "authtoken_type", authToken.substring(0, authToken.indexOf(':') + 1));
                am.setUserData(androidAccount, "USER", credentials.a().toString());
                // The interval is stored here as the resource text and parsed with
                // Integer.parseInt below, so the resource must hold a plain integer, or addAccount
                // throws NumberFormatException after the account already exists.
                am.setUserData(androidAccount, "SYNCINTERVAL", context.getString(R.string.default_sync_interval));
                am.setUserData(androidAccount, "sync_im", "true");
                am.setUserData(androidAccount, "sync_relations", "true");
                am.setUserData(androidAccount, "socket_timeout", context.getString(R.string.default_socket_timeout));
                am.setUserData(androidAccount, "sync_phonetic_names", "true");
                am.setUserData(androidAccount, "no_hostname_verification", "false");
                am.setUserData(androidAccount, "PREEMPTIVEAUTH", "false");
                am.setUserData(androidAccount, "PERIODICSYNC", "true");
                try
                {
                    am.setUserData(androidAccount, "provider", providerToJson(account.getProvider()));
                    am.setUserData(androidAccount, "provider_id", account.getProvider().getId());
                }
                catch (JSONException | org.dmfs.http.exceptions.ProtocolException e)
                {
                    // TODO handle exception
                    e.printStackTrace();
                }

                // disable contacts sync for this account
                ContentResolver.setIsSyncable(androidAccount, ContactsContract.AUTHORITY, 0);

                // Periodic sync with empty extras at the default interval, registered through
                // PeriodicSyncHelper.
                org.dmfs.sync2.PeriodicSyncHelper.addPeriodicSync(androidAccount, Integer.parseInt(context.getString(R.string.default_sync_interval)), Bundle.EMPTY);

                // periodic long term sync of calendars
                Bundle longTermOptions = new Bundle();
                longTermOptions.putString("sync_window", "long_term");
                // A second periodic sync, only for the calendar authority, carries
                // sync_window=long_term; the user data below records its interval and settings.
                org.dmfs.sync2.PeriodicSyncHelper.addPeriodicSync(androidAccount, Integer.parseInt(context.getString(R.string.long_term_default_sync_interval)), longTermOptions,
                        CalendarContract.AUTHORITY);
                am.setUserData(androidAccount, "long_term_sync", "true");
                am.setUserData(androidAccount, "long_term_sync_interval", context.getString(R.string.long_term_default_sync_interval));
                // Mirrors a boolean resource as the strings true or false.
                am.setUserData(androidAccount, "sync_everything_long_term",
                        context.getResources().getBoolean(R.bool.sync_everything_long_term) ? "true" : "false");

                // With both flags false, syncAuthorities returns every authority that has a sync
                // adapter for this account type, whether visible or not and whatever its current
                // automatic sync setting.
                for (String authority : syncAuthorities(androidAccount, false, false))
                {
                    // Each authority gets automatic sync switched on and an immediate sync request
                    // with expedited, force and org.dmfs.SYNC_COLLECTIONS set.
                    ContentResolver.setSyncAutomatically(androidAccount, authority, true);

                    Bundle extras = new Bundle();
                    extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
                    extras.putBoolean("expedited", true);
                    extras.putBoolean("force", true);
                    ContentResolver.requestSync(androidAccount, authority, extras);
                }
            }
        };

    }


    public List<String> syncAuthorities(Account account, boolean ignoreoff, boolean onlyvisible)
    {
        List<String> authorities = new ArrayList<String>();
        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes())
        {
            String authority = syncAdapterType.authority;

            // An adapter is skipped if it serves another account type, if onlyvisible is set and
            // the adapter is not user visible, or if its authority was already added; this keeps
            // each authority in the list at most once.
            if (!account.type.equals(syncAdapterType.accountType) || (onlyvisible && !syncAdapterType.isUserVisible()) || authorities.contains(authority))
            {
                continue;
            }

            // With ignoreoff true, only authorities whose automatic sync is on for the account are
            // kept; with it false, every remaining authority is kept.
            if (!ignoreoff || ContentResolver.getSyncAutomatically(account, authority))
            {
                authorities.add(authority);
            }
        }
        return authorities;
    }
}
