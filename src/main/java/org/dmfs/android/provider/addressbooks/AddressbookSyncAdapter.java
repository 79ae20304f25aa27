package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

/**
 * A sync adapter that receives sync calls for the sync accounts of address books and forwards them to the book accounts of those address books on the address
 * book provider authority.
 */
public class AddressbookSyncAdapter extends AbstractThreadedSyncAdapter
{
    /**
     * The constructor is called by the system automatically.
     * 
     * @param context
     *            The Context this sync adapter belongs to.
     * @param autoInitialize
     *            <code>true</code> if automatic synchronization is requested.
     */
    public AddressbookSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        // Without a provider authority there is nothing to forward to, so the sync is accepted and
        // ends.
        String addressbookAuthority = AddressbookProvider.getAuthority(getContext());
        if (addressbookAuthority == null)
        {
            // no address book provider? accept the input and do nothing
            return;
        }

        Account syncAccount = null;

        // we try to find the book account of the address book that belongs to the given account and then call a sync on this account.

        ContentResolver contentResolver = getContext().getContentResolver();

        // query the book account columns and the sync account columns of the address books. Note: the sync account columns may be null.
        final String[] projection = { "account_name", "account_type", "_account_name", "_account_type" };

        // there might be errors, e.g. SecurityExceptions, so let's catch all exceptions here.
        try
        {
            // A null cursor means the provider can't be queried, and nothing is synced.
            Cursor addressbooksCursor = contentResolver.query(AddressbookUris.AddressbooksUri.addressbooksUri(addressbookAuthority), projection, null, null, null);

            if (addressbooksCursor == null)
            {
                return;
            }

            try
            {
                // process result set
                while (addressbooksCursor.moveToNext())
                {
                    // find the row where the sync account is the given account
                    if (addressbooksCursor.isNull(2) || addressbooksCursor.isNull(3))
                    {
                        // skip address books without a sync account
                        continue;
                    }

                    // Columns 2 and 3 are _account_name and _account_type from the projection,
                    // i.e. the sync account. Rows where either is null were skipped above.
                    String book_account_name = addressbooksCursor.getString(2);
                    String book_account_type = addressbooksCursor.getString(3);

                    if (!account.equals(new Account(book_account_name, book_account_type)))
                    {
                        // another sync account
                        continue;
                    }

                    // Columns 0 and 1 hold the book account, which the sync is forwarded to. The
                    // first matching row wins.
                    syncAccount = new Account(addressbooksCursor.getString(0), addressbooksCursor.getString(1));
                    break;
                }
            }
            finally
            {
                // The cursor is closed even when the loop breaks early.
                addressbooksCursor.close();
            }

        }
        catch (Exception e)
        {
            // ignore errors, nothing will be synced
        }
        // This is also reached after a swallowed query error, so failures end the sync silently.
        if (syncAccount == null)
        {
            // no matching address book
            return;
        }

        // Forwarding is skipped while a sync for the book account is pending or running, so
        // requests don't pile up. Extras are passed on unchanged.
        if (!(ContentResolver.isSyncPending(syncAccount, addressbookAuthority) || ContentResolver.isSyncActive(syncAccount, addressbookAuthority)))
        {
            // there's no other sync running at the moment, trigger a new sync
            ContentResolver.requestSync(syncAccount, addressbookAuthority, extras);
        }
    }
}
