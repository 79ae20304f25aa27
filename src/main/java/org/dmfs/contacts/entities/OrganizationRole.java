/*
 * Maps the job description column of a contact's Organization data row to a sync role and writes
 * it back through a RawContactEditor. An instance is built either from a cursor row or from
 * another role entity; copyFrom stores the text and sets dirty, and apply later inserts or updates
 * the row, or blanks the column for a deleted role. The key embeds the role text, so two roles
 * match only when their text is equal.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRole;

import java.io.IOException;

/**
 * Organization role of a contact.
 * 
 */
public class OrganizationRole extends org.dmfs.contacts.entities.SyncEntity implements SyncRole
{
	private String role;


	/**
	 * The cursor must already be positioned on a data row; its row id goes into contactId so that
	 * apply can address the same row later.
	 */
	public OrganizationRole(Cursor cursor) throws IOException
	{
		if (!Organization.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		this.contactId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		this.role = cursor.getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION));
		// An Organization row that has a title but no job description yields no role entity, only
		// an IOException for the caller to handle.
		if (TextUtils.isEmpty(this.role))
		{
			throw new IOException("no role");
		}
	}


	public OrganizationRole(SyncEntity other) throws Exception
	{
		super(other);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		if (!this.dirty && !this.deleted)
		{
			return false;
		}
		ContentProviderOperation.Builder entry;
		// A deleted role only blanks JOB_DESCRIPTION on the existing Organization row, so a title
		// stored in the same row is left in place.
		if (this.deleted)
		{
			entry = editor.getOrCreateBuilder(this.contactId, Organization.CONTENT_ITEM_TYPE);
			entry.withValue(Organization.JOB_DESCRIPTION, "");
			editor.applyBuilder(entry);
			this.deleted = false;
		}
		else
		{
			// a row id of -1 means the row is not stored yet, -2 means it can not be updated
			if (this.contactId == -1L)
			{
				entry = editor.getOrCreateBuilder(Organization.CONTENT_ITEM_TYPE);
			}
			else if (this.contactId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entry = editor.getOrCreateBuilder(this.contactId, Organization.CONTENT_ITEM_TYPE);
			}

			entry.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			entry.withValue(Organization.JOB_DESCRIPTION, this.role);
			editor.applyBuilder(entry);
		}
		// Reset after either branch, so a second apply with no new copyFrom or deletion returns
		// false.
		this.dirty = false;

		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity other)
	{
		return (other instanceof SyncRole);
	}


	@Override
	public String getRole()
	{
		return this.role;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		this.role = ((SyncRole) other).getRole();
		this.dirty = true;
	}


	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		return this.matchesIdentifier(other);
	}


	@Override
	public String getKey()
	{
		// Example: role "Manager" gives key
		// "org.dmfs.sync.entities.contacts.SyncOrganization:Manager", so an edited role no longer
		// pairs with the old one and is seen as a different entity.
		return "org.dmfs.sync.entities.contacts.SyncOrganization:" + this.role;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getKey().equals(other.getKey());
	}
}
