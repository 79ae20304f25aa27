package org.dmfs.android.fields;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.authorityservices.settings.SyncProperties;
import org.dmfs.android.columns.ColumnType;
import org.dmfs.xml.Encoding;

/**
 * {@link Field} implementation for {@link Account}
 *
 */
public class AccountField implements Field<Account>
{

    private ColumnType<String> typeColumn;
    private ColumnType<String> nameColumn;


    /**
     * Creates a new {@link AccountField}.
     *
     * @param nameColumn
     *            The column that stores the name of the account.
     * @param typeColumn
     *            The column that stores the type of an account.
     */

    public AccountField(ColumnType<String> nameColumn, ColumnType<String> typeColumn)
    {
        this.nameColumn = nameColumn;
        this.typeColumn = typeColumn;
    }


    @Override
    public boolean readInto(Cursor cursor, Map<Encoding<?>, Object> out)
    {
        // The Account constructor throws IllegalArgumentException if the name or type read is
        // empty.
        out.put(SyncProperties.account, new Account(nameColumn.read(cursor), typeColumn.read(cursor)));
        // The account is never reported as a change, even when it differs from the previous map
        // entry.
        return false;
    }


    @Override
    public boolean writeFrom(Map<Encoding<?>, Object> fields, ContentValues out)
    {
        // The account is never written; it is read-only through this field.
        return false;
    }

}
