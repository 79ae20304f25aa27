package org.dmfs.android.addressbook;

import android.content.Context;

import org.dmfs.android.provider.addressbooks.AddressbookProvider;

/**
 * A {@link org.dmfs.k.j.a_2} that provides the authority of the {@link AddressbookProvider}.
 * 
 */
public final class AddressbookAuthorityProvider implements org.dmfs.common.single.Single
{

    private final Context mContext;


    /**
     * Create a new address book authority provider in the given context.
     * 
     * @param aContext
     *         An Android {@link Context}.
     */
    public AddressbookAuthorityProvider(Context aContext)
    {
        // Holds the application context so a long-lived provider never keeps an activity alive.
        mContext = aContext.getApplicationContext();
    }


    public String getAuthority()
    {
        return AddressbookProvider.getAuthority(mContext);
    }


    @Override
    public Object value()
    {
        // Returns the same string as getAuthority().
        return getAuthority();
    }

}
