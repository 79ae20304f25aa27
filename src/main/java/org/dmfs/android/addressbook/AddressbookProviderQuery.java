package org.dmfs.android.addressbook;

import android.content.ContentProviderClient;

import org.dmfs.android.provider.addressbooks.AddressbookUris.AddressbooksUri;

/**
 * Access to the addressbooks of the provider with the given authority.
 * 
 */
public final class AddressbookProviderQuery extends org.dmfs.android.e.l.c_2<AddressbooksUri>
{
    public AddressbookProviderQuery(ContentProviderClient client, final String authority)
    {
        // The client must be connected to the provider named by authority, because the URI is
        // built from that authority alone.
        super(new org.dmfs.android.e.l.b_2<>(client, AddressbooksUri.addressbooksUri(authority)));
    }
}
