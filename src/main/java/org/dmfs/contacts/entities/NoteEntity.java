/*
 * Syncs the single note of a contact. All notes share one fixed key, so any two note entities are
 * the same identifier and matches decides by comparing the text. apply deletes, inserts or updates
 * the note row depending on the flags and contactId.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncNote;

import java.io.IOException;

public class NoteEntity extends SyncEntity implements SyncNote
{
    /**
     * Note text as read from the NOTE column or copied from another SyncNote; it may be null.
     */
    private String text;


    public NoteEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load contact");

        // contactId takes the Data row _ID, which is used later for the update or delete.
        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

        text = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
    }


    public NoteEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // With nothing pending, apply returns false without touching the editor; the other
        // branches finish by clearing dirty and returning true.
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
            // -1 means the note is not stored yet and gets an insert builder; -2 is refused; any
            // other id updates that row.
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
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, text);
            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof SyncNote;
    }


    @Override
    public String getText()
    {
        return text;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        // dirty is set so the copied text is written on the next apply.
        text = ((SyncNote) entity).getText();

        dirty = true;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        // TextUtils.equals counts two null texts as equal, so two notes without text match.
        return matchesIdentifier(info) && TextUtils.equals(text, ((SyncNote) info).getText());
    }


    @Override
    public String getKey()
    {
        // we only support one single note for this contact
        return "org.dmfs.sync.entities.contacts.SyncNote";
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return isCompatible(info) && getKey().equals(info.getKey());
    }
}
