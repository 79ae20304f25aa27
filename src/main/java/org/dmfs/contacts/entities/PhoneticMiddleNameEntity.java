/*
 * Maps the phonetic middle name of a structured-name data row to a sync entity. Loading from a
 * cursor checks the mime type and refuses an empty value. copyFrom takes the value from another
 * SyncPhoneticMiddleName and sets dirty. apply merges the value into the editor's shared
 * StructuredName builder, or sets it to "" when the entity is deleted, and only while phonetic
 * names are enabled in SyncSettings. A fixed key plus a text comparison decide whether a local and
 * a remote entity are the same and unchanged.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;

import java.io.IOException;

@SuppressWarnings("hiding")
public class PhoneticMiddleNameEntity extends org.dmfs.contacts.entities.SyncEntity implements SyncPhoneticMiddleName
{
	private String phoneticMiddleName;


	public PhoneticMiddleNameEntity(Cursor cursor) throws IOException
	{
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		this.contactId = cursor.getLong(cursor.getColumnIndex(StructuredName._ID));
		// Read by column name; an empty or null result makes the constructor throw, so the caller
		// skips rows without a phonetic middle name.
		phoneticMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));

		if (TextUtils.isEmpty(phoneticMiddleName))
		{
			throw new IOException("no phonetic middle name");
		}
	}


	public PhoneticMiddleNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		// Returns false without touching dirty or deleted, so a disabled setting defers the write
		// instead of dropping it.
		if (!SyncSettings.syncPhoneticNames)
		{
			return false;
		}
		if (!dirty && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			// clear the phonetic middle name in the existing row

			ContentProviderOperation.Builder builder = editor.getOrCreateBuilder(contactId, "StructuredName");
			// The row is kept and only the middle name is emptied, so phonetic given and family
			// names stored in it remain.
			builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, "");
			editor.applyBuilder(builder);
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			// -1 targets a new StructuredName row, -2 is rejected with an IOException, and any
			// other id updates the existing row.
			if (contactId == -1L)
			{
				builder = editor.getOrCreateBuilder("StructuredName");
			}
			else if (contactId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = editor.getOrCreateBuilder(contactId, "StructuredName");
			}
			builder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
			editor.applyBuilder(builder);
		}
		// Reached after both the update and the clear branches, marking the entity as applied.
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncPhoneticMiddleName);
	}


	@Override
	public String getPhoneticMiddleName()
	{
		return phoneticMiddleName;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		phoneticMiddleName = ((SyncPhoneticMiddleName) entity).getPhoneticMiddleName();
		dirty = true;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		return matchesIdentifier(entity) && TextUtils.equals(phoneticMiddleName, ((SyncPhoneticMiddleName) entity).getPhoneticMiddleName());
	}


	@Override
	public String getKey()
	{
		// Constant, so any two middle-name entities share an identifier, and matches decides by
		// comparing the text.
		return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getKey().equals(entity.getKey());
	}
}
