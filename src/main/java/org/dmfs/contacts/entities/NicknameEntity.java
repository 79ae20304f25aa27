/*
 * Syncs a contact's default-type nickname. Rows of any other nickname type are rejected at load
 * time with an IOException, and apply always writes TYPE_DEFAULT, so only default nicknames pass
 * through this entity. The nickname itself is the key, so a changed nickname shows up as a
 * different entity rather than as a mismatch of the same one.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncNickname;

import java.io.IOException;

public class NicknameEntity extends SyncEntity implements SyncNickname
{
    /**
     * The nickname of this nickname entity.
     */
    private String nickname;


    public NicknameEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load contact");

        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE)) == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT)
        {
            contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
        }
        else
            throw new IOException("Type is not Nickname");
    }


    /**
     * The base constructor checks compatibility with isCompatible and fills the nickname through
     * copyFrom, so this entity starts dirty with contactId -1.
     */
    public NicknameEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // A clean entry returns false. A deleted one is removed by row id. A dirty one is inserted
        // when contactId is -1, refused when it is -2, and updated otherwise.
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
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname);
            // The type is forced to TYPE_DEFAULT on every write, matching the only type the cursor
            // constructor accepts.
            builder.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof SyncNickname;
    }


    @Override
    public String getNickname()
    {
        return nickname;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        // Setting dirty makes the next apply write the copied nickname.
        nickname = ((SyncNickname) entity).getNickname();

        dirty = true;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        // The key already contains the nickname, the only stored value, so equal identifiers mean
        // equal content.
        return matchesIdentifier(info);
    }


    @Override
    public String getKey()
    {
        // A null nickname is concatenated as the text "null", so it still yields a key.
        return "org.dmfs.sync.entities.contacts.SyncNickname:" + nickname;
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return isCompatible(info) && getKey().equals(info.getKey());
    }
}
