package org.dmfs.android.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Some convenience methods to deal with sync authorities.
 *
 */
public class SyncAuthorities
{


    /**
     * Returns a list of synchronizable authorities that belong to the given account.
     *
     * @param account
     *         The account to check.
     * @param includeOnlyAutomatic
     *         <code>true</code> to exclude authorities that aren't synced automatically, <code>false</code> to include all.
     * @return A {@link List} containing the authority names.
     */
    public static List<String> getSyncableAuthorities(Account account, boolean includeOnlyAutomatic)
    {
        List<String> authorities = new ArrayList<String>();
        // Several adapter types can share one authority, for example for different account types.
        // The contains check below keeps each authority only once, in first-seen order.
        SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType sat : syncAdapters)
        {
            String authority = sat.authority;
            // getIsSyncable returns a negative value for unknown and 0 for not syncable, so only
            // explicitly syncable authorities pass. The automatic-sync check is made only when
            // includeOnlyAutomatic is true.
            if (ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority)
                    && (!includeOnlyAutomatic || ContentResolver.getSyncAutomatically(account, authority)))
            {
                authorities.add(authority);
            }
        }

        return authorities;
    }
}
