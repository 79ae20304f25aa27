/*
 * Maps one phone-number data row to a sync entity keyed by number and writes pending changes back
 * through a RawContactEditor. A cursor row is checked for the phone mime type, its id is kept, and
 * its label is read only for the custom type. apply deletes the row by id when deleted, otherwise
 * inserts or updates number, type and label, and then clears dirty. Entries with the same number
 * share an identifier; matches also requires equal type and label.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncPhone;

import java.io.IOException;

public class PhoneEntity extends SyncEntity implements SyncPhone
{
    /**
     * The number of this phone entity.
     */
    private String number;

    /**
     * The type of the phone.
     */
    private int type;

    /**
     * The label of the phone, only used by Android if the type is custom.
     */
    private String label;


    public PhoneEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load contact");

        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

        number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        // Type 0 is the custom phone type, the only one whose label is kept; for any other type
        // the label stays null, and apply writes null into LABEL.
        if (type == 0)
        {
            label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        }
        else
        {
            label = null;
        }
    }


    public PhoneEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // With nothing pending, apply returns false; the deleted branch removes the row by
        // contactId and then reaches the shared reset of dirty.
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
            // -1 inserts a new row, -2 throws an IOException, and any other id updates that row.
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
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label);
            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof SyncPhone;
    }


    @Override
    public String getNumber()
    {
        return number;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        SyncPhone phone = (SyncPhone) entity;
        number = phone.getNumber();
        type = phone.getType();
        label = phone.getLabel();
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
        // The number is already in the key, so type and label are the remaining fields compared;
        // the same number with type 1 and with type 2 is the same identifier but not a match.
        return matchesIdentifier(info) && type == ((SyncPhone) info).getType() && TextUtils.equals(label, ((SyncPhone) info).getLabel());
    }


    @Override
    public String getKey()
    {
        // The number is used as stored, so the same number written with and without spaces gives
        // two keys.
        return "org.dmfs.sync.entities.contacts.SyncPhone:" + number;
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
