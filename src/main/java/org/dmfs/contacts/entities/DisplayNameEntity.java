/*
 * Holds a contact's single display name and moves it between a structured-name data row and the
 * sync engine. An entity comes either from a cursor row, which keeps the row id, or from another
 * sync entity through the base constructor, which leaves contactId at -1 and calls copyFrom.
 * Matching uses a fixed key, so any two display-name entities share an identifier and differ only
 * by name. apply writes the name into the editor's structured-name builder and clears the dirty
 * flag.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.DisplayNameSource;

import java.io.IOException;

public class DisplayNameEntity extends SyncEntity implements DisplayNameSource
{
    /**
     * The name to apply, could be null.
     */
    private String name;


    public DisplayNameEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load contact");

        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

        name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        // When the row has no display name, the given and family names are joined with no
        // separator, and a null part becomes empty; given "A" and family "B" give "AB", and both
        // null give an empty string.
        if (TextUtils.isEmpty(name))
        {
            String given = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            String family = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            name = (given == null ? "" : given) + (family == null ? "" : family);
        }
    }


    public DisplayNameEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // Unlike the other entities here, apply does not test dirty first, so it writes on every
        // call and returns true unless it throws. A deleted entry keeps its row, but its display
        // name is set to an empty string.
        if (deleted)
        {
            ContentProviderOperation.Builder builder = rawContactEditor.getOrCreateBuilder(contactId, "StructuredName");
            builder.withValue(StructuredName.DISPLAY_NAME, "");
            rawContactEditor.applyBuilder(builder);
            deleted = false;
        }
        else
        {
            ContentProviderOperation.Builder builder;
            if (contactId == -1)
            {
                // no display name exists so far
                builder = rawContactEditor.getOrCreateBuilder("StructuredName");
            }
            else if (contactId == -2)
            {
                throw new IOException("can not update new entry");
            }
            else
            {
                builder = rawContactEditor.getOrCreateBuilder(contactId, "StructuredName");
            }
            builder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.DISPLAY_NAME, name);
            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof DisplayNameSource;
    }


    @Override
    public String getDisplayName()
    {
        return name;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        name = ((DisplayNameSource) entity).getDisplayName();

        dirty = true;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        // Since the key is fixed, the identifier test only checks the type, and the result hinges
        // on equal names; TextUtils.equals treats two nulls as equal.
        return matchesIdentifier(entity) && TextUtils.equals(name, ((DisplayNameSource) entity).getDisplayName());
    }


    @Override
    public String getKey()
    {
        return "org.dmfs.sync.entities.contacts.SyncDisplayName";
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        return isCompatible(entity) && getKey().equals(entity.getKey());
    }
}
