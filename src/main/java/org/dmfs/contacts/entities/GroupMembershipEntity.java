/*
 * Represents a contact's membership in a "categories" group, identified by group name rather than
 * by row id. A cursor row is accepted only when GroupRegistry resolves its group row id to a name
 * in that set; otherwise construction fails, and the row's SYNC3 value goes into the message.
 * apply turns the name back into a group id through the GroupRegistry instance and writes a
 * membership row tagged "categories" in SYNC3. If the id can't be resolved yet, the write is
 * skipped and the entity stays dirty for a later call.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.dmfs.contacts.GroupRegistry;
import org.dmfs.contacts.RawContactEditor;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncGroup;

import java.io.IOException;

public class GroupMembershipEntity extends SyncEntity implements SyncGroup
{
    /**
     * The name of the group this group membership belongs to.
     */
    private String groupName;


    public GroupMembershipEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load group");

        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

        // determine the group name
        this.groupName = GroupRegistry.getGroupName(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)),
                "categories");
        // GroupRegistry.getGroupName returns null for a group outside "categories", which is the
        // only case this constructor rejects after the mime check.
        if (this.groupName == null)
        {
            // not a carddav category, try to determine the id for error messages
            String dataSync = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC3));
            // not a carddav category
            throw new IOException("not a category: " + dataSync);
        }
    }


    public GroupMembershipEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws Exception
    {
        // Deletion returns early, clearing both flags, so the builder code below runs only for
        // dirty entries that are not deleted.
        if (!dirty && !deleted)
        {
            // nothing to do at all
            return false;
        }
        else if (deleted)
        {
            rawContactEditor.deleteData(contactId);
            deleted = false;
            dirty = false;
            return true;
        }

        ContentProviderOperation.Builder builder;
        // -1 inserts a new membership row, -2 throws, and any other value updates the existing row
        // with that id.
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
        try
        {
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            // getGroupId can throw IllegalStateException when the group has no id yet; that is
            // caught below, after the builder was created but before applyBuilder ran.
            builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                    GroupRegistry.getInstance().getGroupId(this.groupName, "categories"));
            builder.withValue(ContactsContract.Data.SYNC3, "categories");
            rawContactEditor.applyBuilder(builder);
        }
        catch (IllegalStateException e)
        {
            // group id is not available yet, ignore this group
            Log2.error("org.dmfs.contacts.entity.ContactGroup",
                    String.format("Could not determine group id of group %s, ignoring this group for now", this.groupName), e);
            // keep the entry dirty, so the membership is written on a later apply
            return false;
        }
        // Dirty is cleared and true returned only when the membership was written.
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof SyncGroup;
    }


    @Override
    public String getGroupName()
    {
        return this.groupName;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        this.groupName = ((SyncGroup) entity).getGroupName();
        this.dirty = true;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        // The key holds the whole identity, so matching needs nothing beyond the identifier test.
        return matchesIdentifier(entity);
    }


    @Override
    public String getKey()
    {
        // The name is upper-cased so memberships compare without regard to case; for example,
        // "Work" and "WORK" both give a key ending in ":WORK".
        return "org.dmfs.sync.entities.contacts.SyncGroup:" + this.groupName.toUpperCase();
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return isCompatible(info) && getKey().equals(info.getKey());
    }
}
