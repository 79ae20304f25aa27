package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;

/**
 * Supplies initial values for createWithFactory. That method accepts a null result and overwrites
 * the id, account and name keys.
 */
public interface ValuesFactory
{

    /**
     * 
     * @param context
     *            A {@link Context}
     * @param owner
     *            The {@link Account} which owns the address book.
     * @return A map of initial values or <code>null</code> if there are no initial values.
     */
    public abstract ContentValues createValues(Context context, Account owner);

}
