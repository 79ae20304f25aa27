/*
 * Maps one email data row to a sync entity keyed by address and writes pending changes back
 * through a RawContactEditor. Loading from a cursor keeps the row id and reads the label only for
 * custom-typed rows. Loading from another entity goes through the base constructor, which marks
 * the entity as not yet in the database and calls copyFrom, which sets dirty. apply turns the
 * dirty and deleted flags into a delete, an insert or an update, and then resets them.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncEmail;

import java.io.IOException;

/**
 * An email row keyed by address. Entries with the same address match even if type or label differ;
 * matches then compares those two.
 */
public class EmailEntity extends SyncEntity implements SyncEmail
{
    /**
     * The email address of this email entity.
     */
    private String address;

    /**
     * The type of the email address.
     */
    private int type;

    /**
     * The label of the email address, only used by Android if the type is custom.
     */
    private String label;


    public EmailEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load contact");

        // contactId takes the Data row _ID, which apply later passes to deleteData or
        // newUpdateBuilder.
        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

        address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
        type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        // The label is read only for the custom type; any other type leaves it null, and apply
        // later writes that null into the LABEL column.
        if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
        {
            label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
        }
        else
        {
            label = null;
        }

    }


    public EmailEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // A clean, undeleted entity returns false without touching the editor; a deleted one
        // removes its row by id, and both write paths end with dirty cleared and true returned.
        if (!dirty && !deleted)
        {
            // nothing to do at all
            return false;
        }
        else if (deleted)
        {
            rawContactEditor.deleteData(contactId);
            deleted = false;
        }
        else
        {
            ContentProviderOperation.Builder builder;
            // contactId -1 means the row is not in the database yet, so an insert builder is used;
            // -2 is refused with an IOException; any other id updates that row.
            if (contactId == -1)
            {
                builder = rawContactEditor.newDataBuilder();
            }
            else if (contactId == -2)
            {
                throw new IOException("can not update new entry");
            }
            else
            {
                builder = rawContactEditor.newUpdateBuilder(contactId);
            }
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
            builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
            builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, label);
            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return SyncEmail.class.isInstance(info);
    }


    @Override
    public String getAddress()
    {
        return address;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        SyncEmail email = (SyncEmail) entity;

        address = email.getAddress();
        type = email.getType();
        label = email.getLabel();
        dirty = true;
    }


    @Override
    public int getType()
    {
        return type;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return matchesIdentifier(info) && type == ((SyncEmail) info).getType() && TextUtils.equals(label, ((SyncEmail) info).getLabel());
    }


    @Override
    public String getKey()
    {
        // The address is appended as stored, with no case folding, so "a@x" and "A@x" give
        // different keys.
        return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return isCompatible(info) && getKey().equals(info.getKey());
    }


    @Override
    public String getLabel()
    {
        return label;
    }

}
