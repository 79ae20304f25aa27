/*
 * Represents one contacts-provider group together with its memberships and display-name settings,
 * so that a sync engine can compare the group with a remote copy and write the differences back. A
 * group is built either from a database row through loadFromCursor, or from a remote entity
 * through copyFrom, and each path sets the state field. Members are held in a set that is created
 * on first use and filled once from the GroupRegistry; the display-name entity is appended after
 * them wherever child entities are listed. prepareSync then branches on state and the dirty and
 * deleted flags, and queues create, update or delete operations through a GroupEditor that the
 * registry supplies.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.contacts.entities.DisplayName;
import org.dmfs.contacts.entities.GroupMembership;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactSource;
import org.dmfs.sync.entities.contacts.SyncMember;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

/**
 * Group of contacts.
 */
public class Group implements CursorLoadable, ContactSource, SyncEndpoint
{
    /**
     * Used as the log tag, and as the prefix of the text that getDescription returns.
     */
    private final static String TAG = "org.dmfs.contacts.Group";

    /**
     * The local id.
     */
    private long groupId = -1;

    /**
     * The source URL.
     */
    private String sourceUrl;

    /**
     * The etag.
     */
    private String etag;


    /**
     * Read from the SYNC2 column or from the remote sync anchor, passed to GroupEditor.create as
     * sync2, and returned by getSyncAnchor.
     */
    private String syncKey;

    /**
     * The group type. A group won't do anything unless it has a known group type.
     * Valid types are:
     * <li>apple</li>
     */
    private String groupType;

    /**
     * Local changes.
     */
    private boolean dirty = false;

    /**
     * Set of group members.
     */
    private Set<GroupMembership> members = null;

    /**
     * Set from the result of registry.loadMembers, so a load that returns false is tried again on
     * the next loadMembers call.
     */
    private boolean loaded = false;

    /**
     * Deletion flag.
     */
    private boolean deleted = false;

    /**
     * The {@link GroupRegistry} this group belongs to.
     */
    private final GroupRegistry registry;

    /**
     * Holds the DisplayName built from the row or from a remote SyncDisplayName; loadEntities
     * always puts it after the members, and prepareSync writes it only when it is not null.
     */
    private DisplayName groupSettings;

    /**
     * Set by loadFromCursor or by the SyncEntity constructor, returned by getSyncState, and used
     * to choose the branch in prepareSync; both create and update branches set it to 1 afterwards.
     */
    private int state;

    /**
     * Create a new group from a {@link Cursor} and a {@link GroupRegistry}
     * @param gregistry
     * The {@link GroupRegistry} this group belongs to
     */
    public Group(Cursor cursor, GroupRegistry gregistry)
    {
        // loadFromCursor does not touch registry, so calling it before registry is assigned does
        // no harm.
        loadFromCursor(cursor);
        this.registry = gregistry;
    }


    /**
     * Create a new group from a something implementing syncClass.
     * 
     * @param entity
     * The {@link SyncEntity}.
     * @param gregistry
     * The {@link GroupRegistry} this group belongs to
     * @throws Exception
     */
    Group(SyncEntity entity, GroupRegistry gregistry) throws Exception
    {
        if(!isCompatible(entity))
        {
            throw new IOException("incompatible syncClass");
        }
        // not in the database yet, will be inserted by prepareSync
        state  = 6;
        registry = gregistry;
        // copyFrom calls loadEntities, and loadMembers reaches the registry only when groupId is
        // not -1; groupId is still -1 here, so no members are loaded from the database.
        copyFrom(entity);
        Log2.debug(TAG, "create Group from SyncClass status: " + state);
    }


    /**
     * Get the set of group members.
     * 
     * @return The members of this group.
     */
    private Set<GroupMembership> getMembers()
    {
        // The set is created lazily with a small initial capacity, so any method that reads
        // members must go through this getter rather than the field.
        if(members == null)
        {
            members = new HashSet<GroupMembership>(8);
        }
        return members;
    }


    /**
     * Get a {@link GroupEditor} to fulfill a pending operation on this group.
     * 
     * @return A {@link GroupEditor}.
     */
    private GroupEditor getEditor()
    {
        // An editor is chosen by local id first, then by source URL, then as a new editor; for
        // example, a group with groupId 12 always gets editorForId(12), even when sourceUrl is
        // set.
        return groupId != -1 ? registry.editorForId(groupId) : !TextUtils.isEmpty(sourceUrl) ? registry.editorForSource(sourceUrl) : registry.newEditor();
    }


    private void loadMembers()
    {
        // Members are loaded only once and only for a group that has a database row; a group built
        // from a remote entity keeps just the members that were inserted into it.
        if(!loaded && groupId != -1)
        {
            loaded = registry.loadMembers(groupId, this);
        }
    }


    @Override
    public String getIdentifier()
    {
        // The etag serves as the identifier, and getHashFor returns the same value for every key.
        return etag;
    }


    @Override
    public String getHashFor(String key)
    {
        return etag;
    }


    /**
     * Store url and etag and mark this group dirty when the etag has changed.
     * 
     * @param url
     * @param etag
     */
    @Override
    public void storeState(String url, String etag)
    {
        // When the etag is unchanged, neither the URL nor dirty changes; for example, storing a
        // new URL with the old etag keeps the old sourceUrl.
        if(!TextUtils.equals(this.etag, etag))
        {
            this.etag = etag;
            this.sourceUrl = url;
            dirty = true;
        }
    }


    @Override
    public void applyChanges(List<SyncEntity> list)
    {
    }


    @Override
    public boolean supportsMode(int feature)
    {
        // True only when feature has no bits outside 2, so 0 and 2 return true while 3 returns
        // false.
        return (feature & 2) == feature;
    }


    protected boolean isCompatible(SyncEntity entity)
    {
        // Any ContactSource counts as compatible here; copyFrom also requires isGroup() to be
        // true.
        return entity instanceof ContactSource;
    }


    @Override
    public boolean prepareSync(Cancellation cancellation) throws IOException
    {
        // The editor is obtained before branching, so it is fetched even when the branch ends up
        // queuing nothing.
        GroupEditor editor = getEditor();
        switch(state)
        {
        case 6:
            // insert the group into the database
            editor.create(sourceUrl, etag, syncKey, groupType);
            // The group insert is queued before the memberships, so member writes through the same
            // editor follow the create in its batch.
            for(GroupMembership m : getMembers())
            {
                m.writeChanges(editor);
            }
            if(groupSettings != null)
            {
                groupSettings.writeChanges(editor);
            }
            dirty = false;
            state = 1;
            return true;
        // update is passed null for sync2; GroupEditor.update leaves SYNC2 unchanged when sync2 is
        // empty.
        case 3:
            // update values
            editor.update(sourceUrl, etag, null, groupType);
            for(GroupMembership m : getMembers())
            {
                m.writeChanges(editor);
            }
            if(groupSettings != null)
            {
                groupSettings.writeChanges(editor);
            }
            dirty = false;
            state = 1;
            return true;
        // A row that was read as deleted is removed only when markDeleted has also been called;
        // either way the method returns true and state stays the same.
        case 4:
            if(deleted)
            {
                editor.delete();
                dirty = false;
                deleted = false;
            }
            return true;
        // Covers state 1, state 2 and any other value: deletion takes priority, and otherwise the
        // write happens only when the group or at least one member changed.
        default:
            if(deleted)
            {
                editor.delete();
                deleted = false;
                dirty = false;
                return true;
            }
            // diff starts from the group's own dirty flag and is ORed with each member's
            // isChanged, so a single changed member causes a full update of the group and all of
            // its members.
            boolean diff = dirty;
            // update the group
            for(GroupMembership m : getMembers())
            {
                diff |= m.isChanged();
            }
            if(diff)
            {
                Log2.debug(TAG, "update Group " + sourceUrl + " etag: " + etag);
                editor.update(sourceUrl, etag, null, groupType);
                for(GroupMembership m : getMembers())
                {
                    m.writeChanges(editor);
                }
                if(groupSettings != null)
                {
                    groupSettings.writeChanges(editor);
                }
            }
            dirty = false;
            return diff;
        }
    }


    /**
     * Mark this group deleted.
     */
    public void markDeleted()
    {
        // Only the first call sets dirty; on a repeated call dirty keeps whatever value it had.
        dirty |= !deleted;
        deleted = true;
    }


    @Override
    public void copyFrom(SyncEntity entity) throws Exception
    {
        // The compatibility check runs again here because copyFrom is also called directly through
        // the SyncEndpoint interface, not only from the constructor.
        if(!isCompatible(entity))
        {
            throw new IOException("incompatible syncclass");
        }

        // The cast is valid because isCompatible accepted the entity as a ContactSource.
        ContactSource group = (ContactSource) entity;
        if(!group.isGroup())
        {
            throw new IOException("incompatible syncclass");
        }
        
        // assume all members to be deleted
        for(SyncEntity m : loadEntities())
        {
            if(m instanceof GroupMembership)
            {
                ((GroupMembership) m).markDeleted();
            }
        }
        // Tracks the member keys already inserted during this call; for example, two remote
        // members that both have key "k" add only one GroupMembership.
        Set<String> memberOfGroup = new HashSet<String>();

        // flag this group dirty to make sure it's written to database in all cases.
        dirty = true;
        // The source URL comes from the entity key, while etag, sync anchor and group type come
        // from the ContactSource accessors.
        sourceUrl= entity.getKey();
        etag = group.getIdentifier();
        syncKey = group.getSyncAnchor();
        groupType = group.getGroupType();
        Log2.debug(TAG, "copy group of type " + groupType);
        // Only SyncMember and SyncDisplayName children are taken; other child types are ignored,
        // and a later display name replaces an earlier one.
        SyncEntity[] members = group.getChildren();
        for(SyncEntity m : members)
        {
            if(m instanceof SyncMember)
            {
                String id = m.getKey();
                if(!memberOfGroup.contains(id))
                {
                    insertEntity(m);
                    memberOfGroup.add(id);
                }
            }
            else if(m instanceof SyncDisplayName)
            {
                groupSettings = new DisplayName(m);
            } 
        }
    }


    @Override
    public boolean hasFeature(int feature)
    {
        // True only when feature has no bits outside 9, so 0, 1, 8 and 9 return true while 2
        // returns false.
        return (feature & 9) == feature;
    }


    @Override
    public void loadFromCursor(Cursor cursor)
    {
        // The source id is stored URL-safe Base64 without line wraps, the same encoding that
        // GroupEditor.create writes.
        groupId = cursor.getLong(cursor.getColumnIndex(Groups._ID));
        String enc_source_id = cursor.getString(cursor.getColumnIndex(Groups.SOURCE_ID));
        if(!TextUtils.isEmpty(enc_source_id))
        {
            try
            {
                // A decoded value that does not start with "http", or that fails to decode, is
                // dropped to null, so the row is then handled as a group without a source.
                sourceUrl = new String(Base64.decode(enc_source_id, Base64.URL_SAFE|Base64.NO_WRAP));
                if(!sourceUrl.startsWith("http"))
                {
                    Log2.warn(TAG, "illegal source '" + sourceUrl + "' in group " + groupId + " - assuming new group");
                    sourceUrl = null;
                }
            }
            catch(Exception e)
            {
                Log2.warn(TAG, "illegal base-64 '" + enc_source_id + "' in group: " + groupId + " - assuming new group");
                sourceUrl = null;
            }
        }
        etag = cursor.getString(cursor.getColumnIndex(Groups.SYNC1));
        boolean dirty = cursor.getInt(cursor.getColumnIndex(Groups.DIRTY)) != 0;
        boolean deleted = cursor.getInt(cursor.getColumnIndex(Groups.DELETED)) != 0;
        // The dirty and deleted values read here are locals, used only to derive state: deleted
        // gives 4, otherwise an empty source gives 2, otherwise dirty gives 3, otherwise 1. For
        // example, DELETED=0, a valid source and DIRTY=1 give 3.
        state = deleted ? 4 : TextUtils.isEmpty(sourceUrl) ? 2 : dirty ? 3 : 1;
        syncKey = cursor.getString(cursor.getColumnIndex(Groups.SYNC2));
        groupSettings = new DisplayName(cursor);
        groupType = cursor.getString(cursor.getColumnIndex(Groups.SYNC3));
        // An empty SYNC3 falls back to SyncSettings.groupType before the check below is made.
        if(TextUtils.isEmpty(groupType))
        {
            // fall back to the default group type
            groupType = SyncSettings.groupType;
        }
        // Any group type other than "apple" makes the constructor throw, so rows of other types
        // cannot become Group objects.
        if(!"apple".equals(groupType))
        {
            throw new IllegalArgumentException(groupSettings + " has an unsupported grouptype: " + groupType);
        }
        Log2.debug(TAG, "group: " + (sourceUrl == null ? null : sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1)) + " " + etag + " " + state + " "
                + dirty + " " + deleted);

    }


    /**
     * Matches only a group in state 1 whose key equals the entity key and whose etag equals the
     * entity identifier; every other state reports a mismatch.
     */
    @Override
    public boolean matches(SyncEntity entity) throws Exception
    {
        // return false if something has changed
        return state == 1 && matchesIdentifier(entity) && TextUtils.equals(etag, ((ContactSource) entity).getIdentifier());
    }


    @Override
    public SyncEntity[] loadEntities()
    {
        // load members if necessary
        loadMembers();
        // The array is sized one slot larger when settings exist; for example, 3 members plus
        // settings give a length-4 array, with the members at indexes 0 to 2.
        SyncEntity[] result = getMembers().toArray(new SyncEntity[getMembers().size() + (groupSettings != null ? 1 : 0)]);
        if(groupSettings != null)
        {
            // The last slot holds the settings entity, after the members that toArray copied into
            // the front of the array.
            result[result.length - 1] = groupSettings;
        }
        return result;
    }


    @Override
    public String getKey()
    {
        return sourceUrl;
    }


    @Override
    public void addMemberFromCursor(Cursor cursor)
    {
        // A member row that cannot be parsed is logged and skipped, so the remaining members still
        // load.
        try
        {
            GroupMembership m = new GroupMembership(cursor, groupType);
            getMembers().add(m);
        }
        catch(Exception e)
        {
            Log2.error(TAG, "couldn't load member from cursor");
            e.printStackTrace();
        }    
    }


    @Override
    public boolean matchesIdentifier(SyncEntity entity) throws Exception
    {
        // Two groups with null keys count as matching, because TextUtils.equals treats two nulls
        // as equal.
        return isCompatible(entity) && TextUtils.equals(getKey(), entity.getKey());
    }


    @Override
    public int getSyncState()
    {
        return state;
    }


    @Override
    public SyncEntity insertEntity(SyncEntity entity) throws IOException
    {
        // A SyncMember creates a new GroupMembership that is returned; a display name replaces
        // groupSettings and returns null, as does any other entity type.
        if(entity instanceof SyncMember)
        {
            GroupMembership m = new GroupMembership(entity, groupType);
            getMembers().add(m);
            return m;
        }
        else if (entity instanceof SyncDisplayName)
        {
            groupSettings = new DisplayName(entity);
        }
        return null;
    }


    @Override
    public SyncEntity findCounterpart(SyncEntity other) throws Exception
    {
        // loadEntities already includes groupSettings, so the first child whose matchesIdentifier
        // accepts other wins.
        for(SyncEntity child : loadEntities())
        {
            if(child.matchesIdentifier(other))
            {
                return child;
            }
        }
        if(groupSettings != null && groupSettings.matchesIdentifier(other))
        {
            return groupSettings;
        }
        return null;
    }


    @Override
    public boolean markSynced()
    {
        // Always returns false.
        return false;
    }


    @Override
    public String getDescription()
    {
        return TAG + ":" + groupId;
    }


    @Override
    public void removeEntity(SyncEntity entity)
    {
        // A member is marked deleted and the settings entity is marked cleared, and both cases set
        // dirty; an unknown entity returns early and leaves dirty unchanged.
        if(getMembers().contains(entity))
        {
            ((GroupMembership) entity).markDeleted();
        }
        else if(entity == groupSettings)
        {
            groupSettings.markCleared();
        }
        else
        {
            return;
        }
        // Setting dirty makes the default branch of prepareSync write the group again.
        dirty = true;
    }


    @Override
    public SyncEntity[] getChildren()
    {
        return loadEntities();
    }


    @Override
    public boolean isGroup()
    {
        return true;
    }


    @Override
    public String getSyncAnchor()
    {
        return syncKey;
    }


    @Override
    public String getGroupType()
    {
        return groupType;
    }


}
