/*
 * Builds a row set over this app's addressbooks: the given Query is run with the caller's
 * projection joined to a MultiProjection of _account_name and _account_type. Because of that join,
 * every row carries the two columns AccountSelection reads, whatever the caller asked for.
 */
package org.dmfs.android.addressbook;

import android.content.Context;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.cursors.projections.MultiProjection;
import org.dmfs.android.provider.addressbooks.AddressbookUris.AddressbooksUri;

/**
 * A {@link org.dmfs.android.e.g.DelegatingRowSet} of the addressbooks of this app's {@link org.dmfs.android.provider.addressbooks.AddressbookProvider}.
 * 
 */
public final class AddressbookCursorSource extends org.dmfs.android.e.g.DelegatingRowSet<AddressbooksUri>
{
    public AddressbookCursorSource(Context context, final Projection<AddressbooksUri> selection)
    {
        // Acquires a ContentProviderClient for the provider's authority; the same authority string
        // also builds the addressbooks URI inside AddressbookProviderQuery.
        this(new AddressbookProviderQuery(context.getContentResolver().acquireContentProviderClient(new AddressbookAuthorityProvider(context).getAuthority()),
                    new AddressbookAuthorityProvider(context).getAuthority()), selection);
    }


    public AddressbookCursorSource(final Query<AddressbooksUri> addressbooks, final Projection<AddressbooksUri> selection)
    {
        // AllRows reads every row of the query without a selection; narrowing is left to filters
        // such as AccountAddressbookFilter.
        super(new org.dmfs.android.e.g.AllRows<>(addressbooks,
            new org.dmfs.android.e.c.CompositeProjection<>(selection, new MultiProjection<AddressbooksUri>("_account_name", "_account_type"))));
    }

}
