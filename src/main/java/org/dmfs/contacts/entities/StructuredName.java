/*
 * Holds the five name parts of a contact's StructuredName data row and writes them back through a
 * RawContactEditor. Values come from a cursor row or, via copyFrom, from another structured name
 * entity, which also sets dirty. apply rewrites every part on the existing row, on a new row, or
 * blanks them all for a deleted name. The key is the same for every name, so any two instances
 * pair up and matches decides equality part by part.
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
import org.dmfs.sync.entities.contacts.SyncStructuredName;

import java.io.IOException;

/**
 * Name of a contact.
 * 
 */
public class StructuredName extends org.dmfs.contacts.entities.SyncEntity implements SyncStructuredName
{
	private String prefix;
	private String suffix;
	private String givenName;
	private String middleName;
	private String familyName;


	/**
	 * Each part may be null if the column is null; TextUtils.equals in matches treats two nulls as
	 * equal, so missing parts still compare cleanly.
	 */
	public StructuredName(Cursor cursor) throws IOException
	{
		if (!CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		this.contactId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		this.givenName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
		this.familyName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
		this.middleName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME));
		this.suffix = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX));
		this.prefix = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PREFIX));
	}


	public StructuredName(SyncEntity other) throws Exception
	{
		super(other);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		// There is no dirty or deleted check here, so every call writes a builder and returns true
		// even when nothing changed.
		ContentProviderOperation.Builder entry;
		if (this.deleted)
		{
			// The literal "StructuredName" is the builder key for this row type; the real MIME
			// type is set on the builder separately in the update branch.
			entry = editor.getOrCreateBuilder(this.contactId, "StructuredName");
			// All five parts are set to empty strings rather than removing the row, so the data
			// row itself stays in place.
			entry.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, "");
			entry.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, "");
			entry.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, "");
			entry.withValue(CommonDataKinds.StructuredName.PREFIX, "");
			entry.withValue(CommonDataKinds.StructuredName.SUFFIX, "");
			editor.applyBuilder(entry);
			this.deleted = false;
		}
		else
		{
			// a row id of -1 means the row is not stored yet, -2 means it can not be updated
			if (this.contactId == -1L)
			{
				entry = editor.getOrCreateBuilder("StructuredName");
			}
			else if (this.contactId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entry = editor.getOrCreateBuilder(this.contactId, "StructuredName");
			}

			// All five parts are written each time, even ones that did not change, so the stored
			// row always mirrors this object as a whole.
			entry.withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			entry.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, this.givenName);
			entry.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, this.familyName);
			entry.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, this.middleName);
			entry.withValue(CommonDataKinds.StructuredName.PREFIX, this.prefix);
			entry.withValue(CommonDataKinds.StructuredName.SUFFIX, this.suffix);
			editor.applyBuilder(entry);
		}
		// Cleared after both branches, but since apply does not read dirty, this only affects
		// other code that checks the flag.
		this.dirty = false;

		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity other)
	{
		// Equivalent to an instanceof check; copyFrom and matches cast to SyncStructuredName and
		// rely on this having passed first.
		return (SyncStructuredName.class.isInstance(other));
	}


	@Override
	public String getGivenName()
	{
		return this.givenName;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		// All five parts are replaced, so a part missing on the source entity becomes null here
		// and is written as null by apply.
		this.givenName = ((SyncStructuredName) other).getGivenName();
		this.familyName = ((SyncStructuredName) other).getFamilyName();
		this.middleName = ((SyncStructuredName) other).getMiddleName();
		this.suffix = ((SyncStructuredName) other).getSuffix();
		this.prefix = ((SyncStructuredName) other).getPrefix();
		this.dirty = true;
	}


	@Override
	public String getFamilyName()
	{
		return this.familyName;
	}


	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		// The key is constant, so matchesIdentifier() only checks the type. The parts must be compared one
		// by one.
		return this.matchesIdentifier(other)
			&& TextUtils.equals(this.givenName, ((SyncStructuredName) other).getGivenName())
			&& TextUtils.equals(this.familyName, ((SyncStructuredName) other).getFamilyName())
			&& TextUtils.equals(this.middleName, ((SyncStructuredName) other).getMiddleName())
			&& TextUtils.equals(this.suffix, ((SyncStructuredName) other).getSuffix())
			&& TextUtils.equals(this.prefix, ((SyncStructuredName) other).getPrefix());
	}


	@Override
	public String getKey()
	{
		// A constant key means a contact is expected to have at most one structured name for
		// pairing purposes.
		return "org.dmfs.sync.entities.SyncStructuredName";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getKey().equals(other.getKey());
	}


	@Override
	public String getMiddleName()
	{
		return this.middleName;
	}


	@Override
	public String getPrefix()
	{
		return this.prefix;
	}


	@Override
	public String getSuffix()
	{
		return this.suffix;
	}
}
