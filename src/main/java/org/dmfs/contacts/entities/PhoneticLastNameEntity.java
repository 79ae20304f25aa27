/*
 * Handles the phonetic family name of a structured-name data row in the same way as the given-name
 * entity. The cursor path loads it and rejects other mime types or empty values. The remote path
 * copies the value in with copyFrom and sets dirty. apply pushes the change into the editor's
 * shared StructuredName builder, either writing the name or blanking it on delete. Matching is
 * first by the fixed key, then by the family name text.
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
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;

import java.io.IOException;

@SuppressWarnings("hiding")
public class PhoneticLastNameEntity extends org.dmfs.contacts.entities.SyncEntity implements SyncPhoneticLastName
{
	private String phoneticLastName;


	public PhoneticLastNameEntity(Cursor cursor) throws IOException
	{
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		this.contactId = cursor.getLong(cursor.getColumnIndex(StructuredName._ID));
		// The row id becomes contactId, which apply later uses to address the same row for update
		// or clearing.
		phoneticLastName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));

		if (TextUtils.isEmpty(phoneticLastName))
		{
			throw new IOException("no phonetic last name");
		}
	}


	public PhoneticLastNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		// The setting is checked before the dirty and deleted flags, so while it is off the flags
		// survive and the change stays pending.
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
			// clear the phonetic family name in the existing row

			ContentProviderOperation.Builder builder = editor.getOrCreateBuilder(contactId, "StructuredName");
			// Only this column is blanked, since given and middle phonetic names share the row and
			// the same builder.
			builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, "");
			editor.applyBuilder(builder);
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			// -1 builds into a new StructuredName row, -2 raises an IOException, and other ids
			// update the existing row in place.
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
			builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticLastName);
			editor.applyBuilder(builder);
		}
		// Both the write and the clear branches end here, so a successful apply leaves the entity
		// clean and returns true.
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncPhoneticLastName);
	}


	@Override
	public String getPhoneticLastName()
	{
		return phoneticLastName;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		phoneticLastName = ((SyncPhoneticLastName) entity).getPhoneticLastName();
		dirty = true;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// Requires the same type and key first; the cast is only reached after isCompatible has
		// passed inside matchesIdentifier.
		return matchesIdentifier(entity) && TextUtils.equals(phoneticLastName, ((SyncPhoneticLastName) entity).getPhoneticLastName());
	}


	@Override
	public String getKey()
	{
		// A fixed type string means matching between local and remote family names depends only on
		// matches.
		return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getKey().equals(entity.getKey());
	}
}
