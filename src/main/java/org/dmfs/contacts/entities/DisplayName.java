package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.log.Log2;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

import java.io.IOException;

/**
 * Title of a contact group. It is written through a GroupEditor, not as a contact data row.
 */
public class DisplayName implements SyncDisplayName
{
	/**
	 * getPriority reports this value: 5 when loaded from the database, 6 when copied from a
	 * SyncEntity.
	 */
	protected int entityType = 5;

	protected boolean changed = false;

	protected boolean deleted = false;

	private String displayName;


	/**
	 * Create a new GroupDisplayName from the data provided in the cursor.
	 * 
	 * @param cursor
	 *            the cursor to load data from, cursor should not be closed at this point.
	 */
	public DisplayName(Cursor cursor)
	{
		// The cursor must sit on a group row. The title read here may be null.
		this.displayName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
	}


	/**
	 * Create a new GroupDisplayName from a SyncEntity.
	 * 
	 * @param SyncEntity
	 *            a SyncEntity
	 * @throws IOException
	 *             if the supplied SyncEntity is not compatible
	 */
	public DisplayName(SyncEntity SyncEntity) throws IOException
	{
		if (!this.isCompatible(SyncEntity))
		{
			throw new IOException("incompatible syncClass");
		}

		this.entityType = 6;
		// setFrom marks the copy changed, so the next writeChanges always writes it.
		this.copyFrom(SyncEntity);

		Log2.v("org.dmfs.contacts.entity.GroupDisplayName", "Copied GroupDisplayName  " + this.displayName);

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
		return false;
	}


	/**
	 * Write Changes to the GroupEditor passed in. In addition it sets the changed flag to false when done.
	 * 
	 * @param target
	 *            The GroupEditor to apply changes to
	 * 
	 * @return true if changes have been applied, false otherwise.
	 * @throws IOException
	 */
	public boolean writeChanges(GroupEditor target) throws IOException
	{
		if (!this.changed && !this.deleted)
		{
			return false;
		}

		if (this.deleted)
		{
			// A cleared title is written as an empty string. The group itself is kept.
			target.updateTitle("");
			this.deleted = false;
		}
		else
		{
			target.updateTitle(this.displayName);
		}

		this.changed = false;
		return true;
	}


	protected boolean isCompatible(SyncEntity other)
	{
		return other instanceof SyncDisplayName;
	}


	@Override
	public String getDisplayName()
	{
		return this.displayName;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		this.displayName = ((SyncDisplayName) other).getDisplayName();
		this.changed = true;
	}


	public void markCleared()
	{
		this.deleted = true;
	}


	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		return this.matchesIdentifier(other) && TextUtils.equals(this.displayName, ((SyncDisplayName) other).getDisplayName());
	}


	@Override
	public String getKey()
	{
		// With a constant key, any two display names pair up. matches then compares their
		// text.
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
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

}
