/*
 * Maps the title column of a contact's Organization data row to a sync title and writes it back
 * through a RawContactEditor. It works like the role entity beside it: construct from a cursor or
 * another title entity, let copyFrom set dirty, then call apply to update, insert or blank the
 * column. Since the key carries the title text, matches is just a key comparison.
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
import org.dmfs.sync.entities.contacts.SyncTitle;

import java.io.IOException;

/**
 * Organization title of a contact.
 * 
 */
public class OrganizationTitle extends org.dmfs.contacts.entities.SyncEntity implements SyncTitle
{
	private String title;


	/**
	 * The cursor must point at a data row; the data row id, not a contact id, is what contactId
	 * holds here.
	 */
	public OrganizationTitle(Cursor cursor) throws IOException
	{
		if (!Organization.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		this.contactId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		this.title = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
		// An Organization row carrying only a job description produces no title entity; the
		// IOException tells the caller to skip it.
		if (TextUtils.isEmpty(this.title))
		{
			throw new IOException("no title");
		}
	}


	public OrganizationTitle(SyncEntity other) throws Exception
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
		// A deleted title blanks only Organization.TITLE, leaving a role kept in the same
		// Organization row untouched.
		if (this.deleted)
		{
			entry = editor.getOrCreateBuilder(this.contactId, Organization.CONTENT_ITEM_TYPE);
			entry.withValue(Organization.TITLE, "");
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
			entry.withValue(Organization.TITLE, this.title);
			editor.applyBuilder(entry);
		}
		// Cleared on both paths so that apply returns false until copyFrom sets dirty again.
		this.dirty = false;

		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity other)
	{
		return (other instanceof SyncTitle);
	}


	@Override
	public String getTitle()
	{
		return this.title;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		this.title = ((SyncTitle) other).getTitle();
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
		// Example: title "Engineer" gives "org.dmfs.sync.entities.contacts.SyncTitle:Engineer"; a
		// renamed title gets a new key, so it is handled as a new entity rather than an update.
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + this.title;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getKey().equals(other.getKey());
	}
}
