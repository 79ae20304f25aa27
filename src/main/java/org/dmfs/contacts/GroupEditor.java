/*
 * Queues ContentProviderOperations that create, update, retitle or delete a single
 * contacts-provider group row, and that insert or remove rows in a provider's pending_memberships
 * table. The target group row is addressed by its local id when known, otherwise by a back
 * reference to an earlier operation in the same group batch, otherwise by its Base64-encoded
 * source id. Group and data-row operations go into groupBatch and membership records into
 * memberBatch; the class only adds operations to these batches and never applies them. Members
 * added before a group id exists are buffered and written later by commitMembers. setProvider must
 * be called before any method that builds a pending_memberships URI.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.contacts.providers.ContactsSyncProvider;
import org.dmfs.log.Log2;

public class GroupEditor
{
    private final static String TAG = "org.dmfs.contacts.GroupEditor";

    private final String accountName;
    private final String accountType;
    /**
     * Receives group inserts, updates and deletes, and also the deletion of membership data rows.
     */
    private final BatchOperations groupBatch;
    /**
     * Receives inserts and deletes in the pending_memberships table.
     */
    private final BatchOperations memberBatch;
    private String sourceId;
    private long groupId;
    private final Uri groupUri;
    private String groupType;

    /**
     * Index within groupBatch of the operation that identifies this group; -1 means no such
     * operation has been queued yet.
     */
    private int backRef = -1;
    /**
     * Used only to resolve the pending_memberships URI; addMember, commitMembers and
     * removePendingMembership dereference it without a check.
     */
    private ContactsSyncProvider provider;
    /**
     * Contact uids collected by addMember while groupId is -1, created on first use and written
     * out by commitMembers.
     */
    private Set<String> pendingMembers;


    /**
     * Build an {@link GroupEditor}.
     * 
     * @param accountName
     * The account name.
     * @param accountType
     * The account type.
     * @param groupId
     * The local group id.
     * @param sourceId
     * The group source id.
     * @param groupBatch
     * A {@link BatchOperations} for group operations.
     * @param dataBatch
     * A {@link BatchOperations} for pending membership operations.
     */
    public GroupEditor(String accountName, String accountType, long groupId, String sourceId, BatchOperations groupBatch, BatchOperations dataBatch)
    {
        // The other three constructors pass -1 for a missing group id and null for a missing
        // source id, which sends later calls to the back-reference or source-id paths.
        this.accountName = accountName;
        this.accountType = accountType;
        this.groupBatch = groupBatch;
        this.memberBatch = dataBatch;
        this.groupId = groupId;
        this.sourceId = sourceId;
        // The account parameters and the sync-adapter flag are placed on the URI so that the
        // provider treats operations on it as sync-adapter writes for this account.
        groupUri = ContactsContract.Groups.CONTENT_URI //
        .buildUpon() //
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, this.accountName) //
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, this.accountType) //
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true") //
        .build();
    }


    public GroupEditor(String accountName, String accountType, long groupId, BatchOperations groupBatch, BatchOperations dataBatch)
    {
        this(accountName, accountType, groupId, null, groupBatch, dataBatch);
    }


    public GroupEditor(String accountName, String accountType, String sourceId, BatchOperations groupBatch, BatchOperations dataBatch)
    {
        this(accountName, accountType, -1, sourceId, groupBatch, dataBatch);
    }


    public GroupEditor(String accountName, String accountType, BatchOperations groupBatch, BatchOperations dataBatch)
    {
        this(accountName, accountType, -1, null, groupBatch, dataBatch);
    }


    /**
     * Create a selection URI for the group membership data selected by <code>dataId</code>
     * 
     * @param dataId
     * The id of the entry in the Data table.
     * @return The data item URI.
     */
    private final Uri dataUriFor(long dataId)
    {
        // The id is appended as a path segment after the query parameters have been added, giving
        // a single-row Data URI for that account.
        return Data.CONTENT_URI //
        .buildUpon() //
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName) //
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType) //
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true") //
        .appendEncodedPath(String.valueOf(dataId)) //
        .build();
    }


    /**
     * Delete the group from database.
     * 
     * @throws IOException
     */
    public void delete() throws IOException
    {
        Builder operation = null;
        Log2.debug(TAG, "" +groupId);
        // A known local id is deleted directly by row URI; otherwise the group created earlier in
        // the same batch is deleted through the back reference.
        if(groupId != -1)
        {
            operation = ContentProviderOperation
            .newDelete(
            Groups.CONTENT_URI //
            .buildUpon()
            .appendEncodedPath(String.valueOf(groupId)) //
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName) //
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType) //
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true") //
            .build()).withYieldAllowed(true);

        }
        else if(backRef != -1)
        {            
            // On apply, selection argument 0 is replaced by the result of the operation at
            // backRef, which for an insert is the id of the new row.
            operation = ContentProviderOperation.newDelete(groupUri).withYieldAllowed(true);
            operation.withSelection(Groups._ID + "=?", new String[]
                            { "-1" });
            operation.withSelectionBackReference(0, backRef);
        }
        else
        {
            throw new IOException("No group to delete set!");
        }
        // The id is cleared after queuing, so a later update or delete on this editor goes through
        // backRef or sourceId instead of the removed row.
        groupId  = -1;
        groupBatch.addOperation(operation.build());
    }


    /**
     * Remove a group membership. Removes both, the data row (if any) and the pending membership.
     * 
     * @param id
     * @param contactUid
     * @param groupId
     */
    public void removePendingMembership(long id, String contactUid, Long groupId)
    {
        // A negative id skips the data-row delete, but the pending membership is still removed.
        if(id >= 0)
        {
            // remove the group membership from the current data set
            Builder operation = ContentProviderOperation.newDelete(dataUriFor(id));
            // The data-row delete goes into groupBatch, not memberBatch.
            groupBatch.addOperation(operation.build());
        }
        
        // The pending membership is matched on group id, contact uid and account, so one call
        // removes only that contact's record for this group and account.
        Builder operation = ContentProviderOperation.newDelete(provider.getContentUri("pending_memberships"));
        operation.withSelection("group_id=? and contact_uid=? and account_name=? and account_type=?", new String[] { Long.toString(groupId), contactUid, accountName, accountType });
        memberBatch.addOperation(operation.build());
        
    }


    /**
     * Add a contact to a group. If there is not yet a group defined, the contact is added to an intermediate set and stored when the group is actually
     * created.
     * 
     * @param contactUid
     */
    public void addMember(String contactUid)
    {
        // With a known id the membership is queued at once; groupType is whatever create or update
        // last stored and can still be null.
        if(groupId != -1)
        {
            Builder operation = ContentProviderOperation.newInsert(provider.getContentUri("pending_memberships"));
            operation.withValue("group_id", groupId);
            operation.withValue("contact_uid", contactUid);
            operation.withValue("group_type", groupType);
            operation.withValue("account_name", accountName);
            operation.withValue("account_type", accountType);
            memberBatch.addOperation(operation.build());
        }
        else
        {
            // Repeated uids collapse in the set, so a contact added twice is inserted only once by
            // commitMembers.
            if(pendingMembers == null)
            {
                pendingMembers = new HashSet<String>();
            }
            pendingMembers.add(contactUid);
        }
    }


    /**
     * Create a new group.
     * 
     * @param sourceId
     * @param etag
     * @param sync2
     * @param groupType
     * @throws IOException
     */
    public void create(String sourceId, String etag, String sync2, String groupType) throws IOException
    {
        // create is allowed only once per editor and only when no row is addressed yet; a second
        // call throws.
        if(groupId != -1 || backRef != -1)
        {
            throw new IOException("reference already set");
        }
        // create a new group
        Builder operation = ContentProviderOperation //
        .newInsert(groupUri).withYieldAllowed(true);
        operation.withValue(RawContacts.ACCOUNT_TYPE, accountType);
        operation.withValue(RawContacts.ACCOUNT_NAME, accountName);
        // base64 encode the source URL
        String encodedSourceId = Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // Stored with the same URL-safe, no-wrap Base64 that Group.loadFromCursor decodes.
        operation.withValue(Groups.SOURCE_ID, encodedSourceId);
        operation.withValue(Groups.SYNC1, etag);
        operation.withValue(Groups.GROUP_VISIBLE, 1);
        // Empty sync2 and groupType values are left out of the insert instead of being written as
        // empty columns.
        if(!TextUtils.isEmpty(sync2))
        {
            operation.withValue(Groups.SYNC2, sync2);
        }

        if(!TextUtils.isEmpty(groupType))
        {
            operation.withValue(Groups.SYNC3, groupType);
            this.groupType = groupType;
        }

        groupBatch.addOperation(operation.build());

        // Recorded after the add, so backRef is the index of this insert; for example, if the
        // batch holds 4 operations afterwards, backRef becomes 3.
        backRef = groupBatch.count() - 1;
        Log2.debug(TAG, "create in db " + (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)));
    }
    
    
    public void commitMembers(BatchOperations bops)
    {
        // Returns at once when nothing was buffered; the bops parameter is not used.
        if(pendingMembers == null || pendingMembers.size() == 0)
        {
            return;
        }
        
        // The local id is used when known; otherwise groupBatch.getResultId(backRef) supplies it.
        long groupId = this.groupId;
        if(groupId == -1)
        {
            groupId = groupBatch.getResultId(this.backRef);
        }
        // Still -1 after that lookup means no id could be found, and the method throws instead of
        // writing memberships for group -1.
        if(groupId == -1)
        {
            throw new IllegalStateException("can't commit group members without group id");
        }

        // Uses the stored groupType, which create set only when it was non-empty.
        for(String contactId : pendingMembers)
        {
            Builder operation = ContentProviderOperation.newInsert(provider.getContentUri("pending_memberships"));
            operation.withValue("group_id", groupId);
            operation.withValue("contact_uid", contactId);
            operation.withValue("group_type", groupType);
            operation.withValue("account_name", accountName);
            operation.withValue("account_type", accountType);
            memberBatch.addOperation(operation.build());
        }       
    }


    /**
     * Must be called before addMember, commitMembers or removePendingMembership.
     */
    public void setProvider(ContactsSyncProvider provider)
    {
        this.provider = provider;
    }


    public void updateTitle(String title) throws IOException
    {
        Builder operation = null;
        // The branch order matches update: local id, then back reference, then source id.
        if(groupId != -1)
        {
            operation = ContentProviderOperation
            .newUpdate(
            ContactsContract.Groups.CONTENT_URI //
            .buildUpon()
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName) //
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType) //
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendEncodedPath(String.valueOf(groupId)) //
            .build()).withYieldAllowed(true);
            Log2.debug(TAG, "update by id " + groupId + " " + sourceId);
            // backRef is taken before the add, so it points at this update; for example, a count
            // of 5 gives backRef 5.
            backRef = groupBatch.count();
        }
        else if(backRef != -1)
        {
            // The group is selected through the result of the operation at backRef, as in delete.
            operation = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Log2.debug(TAG, "update by backref");

            operation.withSelection(Groups._ID + "=?", new String[]
                    { "-1" });
            operation.withSelectionBackReference(0, backRef);
        }
        else if (!TextUtils.isEmpty(sourceId))
        {
            // Selects by the encoded source id; for example, a source "a/b/c" is Base64-encoded
            // before it is compared with SOURCE_ID.
            operation = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Log2.debug(TAG, "update by source");
            
            operation.withSelection(Groups.SOURCE_ID + "=?", new String[]{Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)});
            // This update becomes the back reference for later operations on this editor.
            backRef = groupBatch.count(); 
        }
        else
        {
            throw new IOException("No contact to update set!");
        }
        // Only the title column is written; other columns stay as they are.
        operation.withValue(Groups.TITLE, title);
        groupBatch.addOperation(operation.build());
    }


    public void update(String sourceId, String etag, String sync2, String groupType) throws IOException
    {
        // A null sourceId keeps the stored one, while a non-null value replaces it and also
        // changes the selection used below.
        if(sourceId != null)
        {
            this.sourceId = sourceId;
        }
        Builder operation = null;
        // update the group
        if(groupId != -1)
        {
            // The path-based update addresses the row directly, so its selection stays empty.
            operation = ContentProviderOperation
            .newUpdate(
            ContactsContract.Groups.CONTENT_URI //
            .buildUpon() //
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName) //
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType) //
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendEncodedPath(String.valueOf(groupId)) //
            .build()).withYieldAllowed(true);
            // Only the last path segment goes to the log; for example, "a/b/c" logs "c".
            String d = this.sourceId == null ? null : this.sourceId.substring(this.sourceId.lastIndexOf('/') + 1);
            Log2.debug(TAG, "update by id " + groupId + " " + d);
            // As in updateTitle, backRef now points at the update about to be added.
            backRef = groupBatch.count();
        }
        else if(backRef != -1)
        {
            // This branch is reached after create, or after delete has cleared groupId while
            // backRef was already set.
            operation = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Log2.debug(TAG, "update by backref");

            operation.withSelection(Groups._ID + "=?", new String[]
                    { "-1" });
            operation.withSelectionBackReference(0, backRef);
        }
        else if (!TextUtils.isEmpty(this.sourceId))
        {
            // Unlike updateTitle, this branch does not change backRef.
            operation = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Log2.debug(TAG, "update by source");
            
            operation.withSelection(Groups.SOURCE_ID + "=?", new String[]{Base64.encodeToString(this.sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)});
        }
        else
        {
            throw new IOException("No group to update set!");
        }

        // The source id is written again so that the stored column matches this.sourceId after a
        // change of source.
        if(!TextUtils.isEmpty(this.sourceId))
        {
            // base64 encode the source URL
            String encodedSourceId = Base64.encodeToString(this.sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            operation.withValue(Groups.SOURCE_ID, encodedSourceId);
        }        
        
        // Empty etag, sync2 or groupType values leave those columns as they are; Group's update
        // calls depend on this to keep SYNC2.
        if(!TextUtils.isEmpty(etag))
        {
            operation.withValue(Groups.SYNC1, etag);
        }
        if(!TextUtils.isEmpty(sync2))
        {
            operation.withValue(Groups.SYNC2, sync2);                
        }

        if(!TextUtils.isEmpty(groupType))
        {
            operation.withValue(Groups.SYNC3, groupType);
        }

        // Every update clears DIRTY and DELETED, so a group that was updated is no longer flagged
        // for local changes or deletion.
        operation.withValue(Groups.DIRTY, 0);
        operation.withValue(Groups.DELETED, 0);

        groupBatch.addOperation(operation.build());
        // Assigned even when groupType is empty, so later addMember and commitMembers calls use
        // this value.
        this.groupType  = groupType;
    }

}
