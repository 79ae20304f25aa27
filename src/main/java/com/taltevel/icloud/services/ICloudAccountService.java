/*
 * Ties AccountSetupFactory to DelegatingAccountService. It also holds the grace period that
 * createAccountInfo checks after a failed ping, and the DelegatingProvider wrapper that makes a
 * stored provider's last-modified value always readable.
 */
package com.taltevel.icloud.services;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import java.util.Iterator;

import org.dmfs.g.n.g;

/**
 * Provides some base functionality for account operations.
 */
public class ICloudAccountService extends DelegatingAccountService
{
    /**
     * Combined with the last ping time in createAccountInfo to decide when a failed ping ends in a
     * RemoteException instead of falling back to the stored provider.
     */
    static final org.dmfs.p.b_2 gracePeriod = new org.dmfs.p.b_2(1, 8);


    public ICloudAccountService()
    {
        super(new AccountSetupFactory());
    }


    /**
     * A provider wrapper that returns a last-modified time of 0, if the original value can't be determined.
     */
    static final class DelegatingProvider implements Provider
    {
        /**
         * Every member except getLastModified() forwards to this delegate unchanged.
         */
        private final Provider mDelegate;


        public DelegatingProvider(Provider delegate)
        {
            mDelegate = delegate;
        }


        @Override
        public String[] getDomains()
        {
            return mDelegate.getDomains();
        }


        @Override
        public String getId()
        {
            return mDelegate.getId();
        }


        @Override
        public org.dmfs.p.a_2 getLastModified()
        {
            // Any exception, checked or unchecked, is replaced by new a_2(0L), so
            // createAccountInfo can still compare a freshly pinged provider against stored JSON
            // whose last-modified value cannot be read.
            try
            {
                return mDelegate.getLastModified();
            }
            catch (Exception e)
            {
                return new org.dmfs.p.a_2(0L);
            }
        }


        @Override
        public Iterator<g> getGroups() throws org.dmfs.http.exceptions.ProtocolException
        {
            return mDelegate.getGroups();
        }


        @Override
        public String getName()
        {
            return mDelegate.getName();
        }


        @Override
        public Iterator<ProviderService> getServices() throws org.dmfs.http.exceptions.ProtocolException
        {
            return mDelegate.getServices();
        }
    }
}
