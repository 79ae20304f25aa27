package org.dmfs.contacts.entities;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;

import java.io.IOException;

/**
 * Base for contact data rows synced with the contacts provider. Subclasses keep contactId, dirty
 * and deleted consistent in apply.
 */
public abstract class SyncEntity implements org.dmfs.sync.entities.SyncEntity
{
    /**
     * The id of the data row. -1 means the entry doesn't exist in the database yet. -2 marks a new entry that can not be updated.
     */
    protected long contactId = -1;

    /**
     * The priority of this entity.
     */
    protected int priority = 5;

    protected boolean dirty = false;
    protected boolean deleted = false;


    protected SyncEntity()
    {

    }


    /**
     * Builds a not-yet-stored copy of another entity. isCompatible and setFrom run here, before
     * subclass field initializers. Subclass fields filled by setFrom must therefore have no
     * initializers, or they would overwrite the copied values.
     */
    protected SyncEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        if (!isCompatible(entity))
        {
            throw new IOException("incompatible syncClass");
        }

        contactId = -1; // not in DB
        // Copies get priority 6. Rows loaded from a cursor keep the default of 5.
        priority = 6;

        copyFrom(entity);
    }


    /**
     * Applies the pending changes of this entity to the given editor.
     * 
     * @param rawContactEditor
     *            The editor to apply the change to.
     * @param cancel
     *            The cancellation of the running sync.
     * @return <code>true</code> if the change was applied, <code>false</code> if there was nothing to do.
     * @throws Exception
     */
    public abstract boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws Exception;


    protected abstract boolean isCompatible(org.dmfs.sync.entities.SyncEntity info);


    @Override
    public String getIdentifier()
    {
        return null;
    }


    @Override
    public String getHashFor(String sourceId)
    {
        return null;
    }


    @Override
    public int getSyncState()
    {
        return priority;
    }


    @Override
    public boolean markSynced()
    {
        // no, the entity is not read-only.
        return false;
    }


    @Override
    public boolean supportsMode(int flag)
    {
        // True only when flag is 0. Every non-zero flag reports false.
        return ((0 & flag) == flag);
    }


    public void markDeleted()
    {
        deleted = true;
        // Setting dirty as well keeps apply from taking its nothing-to-do exit.
        dirty = true;
    }


    public boolean isDirty()
    {
        return dirty;
    }
}
