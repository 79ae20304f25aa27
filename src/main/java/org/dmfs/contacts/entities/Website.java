/*
 * Maps one Website data row of a contact, holding URL, type and optional label, to a sync URL
 * entity and writes it back through a RawContactEditor. Instances come from a cursor row or
 * another URL entity; copyFrom copies all three values and sets dirty, and apply then inserts,
 * updates or deletes the row. The key holds only the URL, while matches also compares type and
 * label, so a type or label change pairs the entities but reports them as different.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncUrl;

import java.io.IOException;

/**
 * URL of a contact.
 * 
 */
public class Website extends org.dmfs.contacts.entities.SyncEntity implements SyncUrl
{
	private String url;
	private int type;
	private String label;


	/**
	 * The cursor must be positioned on a data row; its row id is kept in contactId for the update
	 * or delete done by apply.
	 */
	public Website(Cursor cursor) throws IOException
	{
		if (!CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		this.contactId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		this.url = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.URL));
		this.type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Website.TYPE));
		// The label is read only for TYPE_CUSTOM; for any other type it is null, so a stray label
		// in the row is ignored.
		this.label =
			(this.type == CommonDataKinds.Website.TYPE_CUSTOM) ? cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.LABEL)) : null;
	}


	public Website(SyncEntity vCard) throws Exception
	{
		super(vCard);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		if (!this.dirty && !this.deleted)
		{
			return false;
		}

		ContentProviderOperation.Builder entry;
		if (this.deleted)
		{
			// Unlike the organization fields, a website has its own row, so deletion removes the
			// whole row by its id instead of blanking a column.
			editor.deleteData(this.contactId);
			this.deleted = false;
		}
		else
		{
			// a row id of -1 means the row is not stored yet, -2 means it can not be updated
			if (this.contactId == -1L)
			{
				// For -1 a fresh data builder is used, which inserts a new row for the contact
				// being edited.
				entry = editor.newDataBuilder();
			}
			else if (this.contactId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entry = editor.newUpdateBuilder(this.contactId);
			}

			entry.withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			entry.withValue(CommonDataKinds.Website.URL, this.url);
			entry.withValue(CommonDataKinds.Website.TYPE, this.type);
			// The label is always written, so a null label clears any label stored in the row.
			entry.withValue(CommonDataKinds.Website.LABEL, this.label);

			editor.applyBuilder(entry);
		}
		// Reset after both branches so a repeat apply without new changes returns false.
		this.dirty = false;

		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity other)
	{
		return (other instanceof SyncUrl);
	}


	@Override
	public String getUrl()
	{
		return this.url;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		this.url = ((SyncUrl) other).getUrl();
		this.type = ((SyncUrl) other).getType();
		this.label = ((SyncUrl) other).getLabel();
		this.dirty = true;
	}


	@Override
	public int getType()
	{
		return this.type;
	}


	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		// Example: same URL with type changed from home to work gives equal keys but matches
		// returns false, so the pair is treated as a change.
		return this.matchesIdentifier(other) && this.type == ((SyncUrl) other).getType()
			&& TextUtils.equals(this.label, ((SyncUrl) other).getLabel());
	}


	@Override
	public String getKey()
	{
		// The key is built from the URL alone. A changed type or label keeps the same key and
		// shows up only in matches.
		return "org.dmfs.sync.entities.contacts.SyncUrl" + this.url;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getKey().equals(other.getKey());
	}


	@Override
	public String getLabel()
	{
		return this.label;
	}
}
