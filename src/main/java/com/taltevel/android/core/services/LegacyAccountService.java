/*
 * Builds account information for accounts that keep server addresses directly in AccountManager
 * user data rather than in stored provider JSON. createAccountInfo returns a BasicAccount named
 * from the USER entry, with a provider created anew on each call. That provider's getServices
 * wraps three LegacyEndpointSelector values, each tied to a service id and a user-data key, in a
 * PresentValuesIterator. The endpoints read their URI and the paranoid_tls flag when asked, so
 * later edits to the account show through. addAccount is not supported and throws.
 */
package com.taltevel.android.core.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountServiceBinder;
import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Locale;

import org.dmfs.dav.TrustStore;
import org.dmfs.g.n.g;
import org.dmfs.values.OptionalValue;
import org.dmfs.p.a_2;

public class LegacyAccountService extends DelegatingAccountService
{

    /**
     * Pairs a service id with the user-data key that holds its address. value(Object) returns a
     * live endpoint when that key is set and otherwise returns its argument unchanged.
     */
    static final class LegacyEndpointSelector implements OptionalValue
    {

        private final Context context;
        private final String id;
        private final Account account;
        private final String userDataKey;
        private final AccountManager accountManager;


        LegacyEndpointSelector(Context context, AccountManager accountManager, Account account, String id, String userDataKey)
        {
            this.context = context;
            this.id = id;
            this.account = account;
            this.userDataKey = userDataKey;
            this.accountManager = accountManager;
        }


        /**
         * Example: with HOST set, the caldav selector returns a new endpoint whose name and
         * service type are both caldav. With HOST empty or missing, it returns the endpoint passed
         * in, which may be null.
         */
        public ProviderService selectEndpoint(ProviderService endpoint)
        {
            if (isPresent())
            {
                ProviderService newEndpoint = createEndpoint();
                return newEndpoint;
            }
            else
            {
                return endpoint;
            }
        }


        @Override
        public Object value(Object o)
        {
            // The cast requires a ProviderService or null; any other argument throws
            // ClassCastException.
            return selectEndpoint((ProviderService) o);
        }


        // true if the account stores an endpoint under the user data key
        @Override
        public boolean isPresent()
        {
            return !TextUtils.isEmpty(accountManager.getUserData(account, userDataKey));
        }


        /**
         * Nothing is cached: getUri and getKeyStore query AccountManager on each call, while
         * getName and getServiceType return the fixed id.
         */
        public ProviderService createEndpoint()
        {
            return new ProviderService()
            {

                @Override
                public String getName()
                {
                    return id;
                }


                @Override
                public String getServiceType()
                {
                    return id;
                }


                @Override
                public URI getUri()
                {
                    // URI.create throws IllegalArgumentException for a malformed stored value and
                    // NullPointerException when the entry is absent, which can happen when the
                    // endpoint is built through c() without a presence check.
                    URI uri = URI.create(accountManager.getUserData(account, userDataKey));
                    return uri;
                }


                @Override
                public KeyStore getKeyStore()
                {
                    // parseBoolean returns false for a missing entry or anything other than a
                    // case-insensitive "true", so only that value selects the truststore.
                    boolean paranoid = Boolean.parseBoolean(accountManager.getUserData(account,
                            "paranoid_tls"));

                    final KeyStore keyStore;
                    if (paranoid)
                    {
                        // use the truststore
                        try
                        {
                            keyStore = new TrustStore(context).keyStore;
                        }
                        catch (NoSuchAlgorithmException | CertificateException | IOException
                                | KeyStoreException e)
                        {
                            // getKeyStore declares no checked exceptions, so the truststore's
                            // checked errors are rethrown as unchecked.
                            throw new IllegalStateException("Could not open truststore", e);
                        }
                    }
                    else
                    {
                        keyStore = null;
                    }

                    return keyStore;
                }

            };
        }


        public Object c()
        {
            // Unlike value(Object), this always builds the stored endpoint, whether or not user data
            // exists.
            return createEndpoint();
        }

    }


    public LegacyAccountService()
    {
        super(new AccountServiceFactory()
        {

            @Override
            public AccountServiceBinder createAuthenticator(final Context context)
            {
                return new AccountServiceBinder.Stub()
                {

                    @Override
                    public synchronized BasicAccount createAccountInfo(Account account)
                    {
                        final AccountManager accountManager = AccountManager.get(context);
                        Provider provider = new Provider()
                        {

                            // Joins account type and name with a colon, so type "a" and name "b"
                            // give "a:b". It is computed once per provider instance.
                            private final String id = String.format(
                                    Locale.ENGLISH, "%s:%s",
                                    account.type,
                                    account.name);


                            @Override
                            public String[] getDomains()
                            {
                                return new String[0];
                            }


                            @Override
                            public String getId()
                            {
                                return id;
                            }


                            @Override
                            public a_2 getLastModified()
                            {
                                return a_2.a();
                            }


                            @Override
                            public Iterator<g> getGroups()
                            {
                                return java.util.Collections.emptyIterator();
                            }


                            @Override
                            public String getName()
                            {
                                return "";
                            }


                            @Override
                            public Iterator<ProviderService> getServices()
                            {
                                // The authenticate and carddav selectors both read URL and caldav
                                // reads HOST. Each call builds fresh selectors and a fresh
                                // iterator.
                                return new org.dmfs.n.e.PresentValuesIterator<ProviderService>(java.util.Arrays.asList(
                                        new OptionalValue[] {
                                                new LegacyEndpointSelector(context, accountManager, account, "com.taltevel.authenticate", "URL"),
                                                new LegacyEndpointSelector(context, accountManager, account, "caldav", "HOST"),
                                                new LegacyEndpointSelector(context, accountManager, account, "carddav", "URL") }).iterator());
                            }

                        };

                        // The BasicAccount name comes from the USER entry, not account.name;
                        // getUserData returns null when that entry is unset.
                        return new BasicAccount(accountManager.getUserData(account, "USER"), provider);
                    }


                    @Override
                    public void addAccount(Bundle accountIntent)
                    {
                        throw new UnsupportedOperationException("createAccount is currently not supported by LegacyAccountService");
                    }
                };
            }

        });
    }
}
