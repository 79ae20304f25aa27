package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.log.Log2;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncMember;

import java.io.IOException;

/**
 * Membership of a contact in a group. It is loaded either from a data row or from a pending row
 * with group_id and contact_uid columns.
 */
public class GroupMembership implements SyncMember
{

	/**
	 * -1 means there is no stored membership row. Pending rows and memberships copied from a
	 * SyncEntity both use it.
	 */
	protected long membershipId = -1L;
	/**
	 * getPriority reports this value: 5 when loaded from a cursor, 6 when copied from a
	 * SyncEntity.
	 */
	protected int entityType = 5;
	protected boolean changed = false;
	protected boolean deleted = false;

	private Long groupId;
	private String memberUid;


	/**
	 * Creates a new GroupMembership from the data stored in a cursor. It is expected that data loaded through this constructor does represent an actual
	 * membership object of a real (i.e., not pending) member. To load any values into this object it is necessary to call the moveToFirst() on your cursor.
	 * 
	 * @param cursor
	 *            the cursor to load data from, cursor should not be closed at this point.
	 * @throws IOException
	 *             if the cursor contains neither membership data nor a pending membership
	 */
	public GroupMembership(Cursor cursor, String groupType) throws IOException
	{
		// A MIMETYPE column marks a data row. If its mime type is not GroupMembership, an
		// IOException is thrown.
		if (cursor.getColumnIndex(Data.MIMETYPE) >= 0)
		{
			// cursor needs to contain a row
			if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
			{
				this.membershipId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
				this.groupId = cursor.getLong(cursor.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_ROW_ID));
				this.memberUid = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC4));
				// Double-Check the group type
				String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC3));
				// A different type is only logged; the row is still loaded.
				if (type != null && !type.equals(groupType))
				{
					Log2.w("org.dmfs.contacts.entity.ContactGroup", "wrong group type: " + groupType);
				}
			}
			else
			{
				throw new IOException("can not load group");
			}
		}
		else if (cursor.getColumnIndex("group_id") >= 0 && cursor.getColumnIndex("contact_uid") >= 0)
		{
			// in this case, the cursor is a pending membership row
			this.membershipId = -1L;
			this.groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
			this.memberUid = cursor.getString(cursor.getColumnIndex("contact_uid"));

			Log2.v("org.dmfs.contacts.entity.ContactGroup", "loading pending membership for " + this.memberUid);
		}
		else
		{
			throw new IOException("can not load group");
		}
	}


	/**
	 * Create a new GroupMembership from a SyncEntity. The new instance will be marked dirty, i.e., it has to be applied to the database, regardless
	 * of any changes made.
	 * 
	 * @param SyncEntity
	 *            a SyncGroupMember
	 * @throws IOException
	 *             if the supplied SyncEntity is not compatible
	 */
	public GroupMembership(SyncEntity SyncEntity, String groupType) throws IOException
	{
		if (!this.isCompatible(SyncEntity))
		{
			throw new IOException("incompatible syncClass");
		}

		this.membershipId = -1L;
		this.entityType = 6;
		this.copyFrom(SyncEntity);
	}


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public String getHashFor(String idPart)
	{
		return null;
	}


	@Override
	public boolean supportsMode(int flag)
	{
		// (flag & 0) is always 0, so this returns true only for flag 0.
		return (flag & 0) == flag;
	}


	/**
	 * Write Changes to the GroupEditor passed in. In addition it sets the changed flag flag to false when done.
	 * 
	 * @param target
	 *            The GroupEditor passed in.
	 * 
	 * @return true if changes have been applied, false otherwise.
	 */
	public boolean writeChanges(GroupEditor target)
	{
		if (!this.changed && !this.deleted)
		{
			return false;
		}

		if (this.deleted)
		{
			// A delete returns here, so a deleted membership is never added again in the same
			// call.
			target.removePendingMembership(this.membershipId, this.memberUid, this.groupId);
			this.deleted = false;
			this.changed = false;
			return true;
		}

		else if (this.membershipId == -1L)
		{
			// Only memberships without a row are added. A changed membership that already has a
			// row writes nothing but still returns true.
			target.addMember(this.memberUid);
		}

		this.changed = false;
		return true;
	}


	protected boolean isCompatible(SyncEntity other)
	{
		return other instanceof SyncMember;
	}


	@Override
	public String getMemberUid()
	{
		return this.memberUid;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		this.memberUid = ((SyncMember) other).getMemberUid();
		this.changed = true;

	}


	public void markDeleted()
	{
		// markDeleted also sets changed, so isChanged reports a pending deletion.
		this.deleted = true;
		this.changed = true;
	}


	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		return this.matchesIdentifier(other);
	}


	@Override
	public String getKey()
	{
		// The key holds the member uid only; the group is not part of it. So two memberships of
		// the same uid always match.
		return "org.dmfs.sync.entities.contacts.SyncMember" + this.memberUid;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getKey().equals(other.getKey());
	}


	@Override
	public int getSyncState()
	{
		return this.entityType;
	}


	@Override
	public boolean markSynced()
	{
		return false;
	}


	public boolean isChanged()
	{
		return this.changed;
	}

}
