package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;

/**
 * Holds the ContentValues of addressbook settings.
 */
 //TODO replace by addressbook representation
@Deprecated
public class AddressbookSettings extends org.dmfs.android.j.AccountSettings
{
    /**
     * This starts empty. getValues returns the set most recently loaded by getString, or this
     * empty set before any call.
     */
    private ContentValues values = new ContentValues();


    public AddressbookSettings(ContentResolver contentResolver, Account account)
    {
        super(contentResolver, account);
    }


    /**
     * Returns the addressbook settings.
     * 
     * @return The addressbook ContentValues.
     */
    public ContentValues getValues()
    {
        return values;
    }


    /**
     * Returns a string value for the given key. The values element is loaded on each call.
     * 
     * @param key
     *            The name of the value to return.
     * @return The string value or <code>null</code> if the values weren't found.
     */
    public String getString(String key)
    {
        // The stored values element is reloaded on every call and replaces the cached set. The
        // result is null when nothing is stored.
        values = a(AddressbookSchema.VALUES_ELEMENT);
        return values == null ? null : values.getAsString(key);
    }


    /**
     * Stores a named string value.
     * 
     * @param key
     *            The key of the value.
     * @param value
     *            The string value.
     */
    public void putString(String key, String value)
    {
        if (values == null)
        {
            values = new ContentValues();
        }
        values.put(key, value);
        a(AddressbookSchema.VALUES_ELEMENT, values);
    }
}
