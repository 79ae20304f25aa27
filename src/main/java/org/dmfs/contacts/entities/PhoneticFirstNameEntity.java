/*
 * Wraps the phonetic given name of a contact's structured-name data row as a sync entity. The
 * cursor constructor reads the row id and the name, and rejects rows of another mime type or rows
 * with an empty value. copyFrom takes the value from a compatible entity and marks it dirty. apply
 * then writes or clears that one column through the editor's shared StructuredName builder and
 * resets the flags. getKey is a fixed string, so identity depends only on the type, and matches
 * then compares the name text.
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
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;

import java.io.IOException;

@SuppressWarnings("hiding")
public class PhoneticFirstNameEntity extends org.dmfs.contacts.entities.SyncEntity implements SyncPhoneticFirstName
{
	/**
	 * Non-empty after the cursor constructor; copyFrom stores whatever the source entity returns,
	 * including null.
	 */
	private String phoneticFirstName;


	public PhoneticFirstNameEntity(Cursor cursor) throws IOException
	{
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		this.contactId = cursor.getLong(cursor.getColumnIndex(StructuredName._ID));
		phoneticFirstName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));

		if (TextUtils.isEmpty(phoneticFirstName))
		{
			throw new IOException("no phonetic first name");
		}
	}


	public PhoneticFirstNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		// With phonetic names switched off nothing is written and dirty and deleted stay set, so a
		// later call with the setting on still applies the pending change.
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
			// clear the phonetic given name in the existing row

			ContentProviderOperation.Builder builder = editor.getOrCreateBuilder(contactId, "StructuredName");
			// An empty string is written instead of deleting the row, because the same
			// StructuredName row holds the other name parts, which the middle and last name
			// entities write through the same getOrCreateBuilder key.
			builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, "");
			editor.applyBuilder(builder);
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			// -1 asks for a builder for a new StructuredName row, -2 is refused with an
			// IOException, and any other value is taken as the id of the existing row to update.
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
			// The mime type is set on each write so that a newly inserted row is typed as a
			// structured name.
			builder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticFirstName);
			editor.applyBuilder(builder);
		}
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncPhoneticFirstName);
	}


	@Override
	public String getPhoneticFirstName()
	{
		return phoneticFirstName;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		phoneticFirstName = ((SyncPhoneticFirstName) entity).getPhoneticFirstName();
		dirty = true;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two nulls as equal but null and "" as different, so a cleared
		// remote value does not match a null local one.
		return matchesIdentifier(entity) && TextUtils.equals(phoneticFirstName, ((SyncPhoneticFirstName) entity).getPhoneticFirstName());
	}


	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getKey().equals(entity.getKey());
	}
}
