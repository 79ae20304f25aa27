/*
 * Queries the addressbooks URI built from the given authority through the given
 * ContentProviderClient, passing all work to a ProviderQuery.
 */
package org.dmfs.android.addressbook;

import android.content.ContentProviderClient;

import org.dmfs.android.query.DelegatingQuery;
import org.dmfs.android.query.ProviderQuery;

import org.dmfs.android.provider.addressbooks.AddressbookUris.AddressbooksUri;

/**
 * Access to the addressbooks of the provider with the given authority.
 * 
 */
public final class AddressbookProviderQuery extends DelegatingQuery<AddressbooksUri>
{
    public AddressbookProviderQuery(ContentProviderClient client, final String authority)
    {
        super(new ProviderQuery<>(client, AddressbooksUri.addressbooksUri(authority)));
    }
}
