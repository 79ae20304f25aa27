/*
 * Maps one StructuredPostal data row to the SyncPostal interface and back. The cursor constructor
 * reads a row into fields, copyFrom overwrites them from any SyncPostal and marks the entity
 * dirty, and apply turns the dirty or deleted state into one delete, insert or update through the
 * RawContactEditor. Identity comes from a key built from the seven address parts. matches also
 * compares type and custom label, so an address whose only change is its type keeps its key but
 * stops matching.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.tools.CertificateCodec;

import java.io.IOException;

/**
 * A postal address row keyed by its seven parts, as VCardPostalEntity keys an ADR. The extended address is kept in the neighborhood column.
 */
public class PostalAddressEntity extends SyncEntity implements SyncPostal
{
	/**
	 * Cursor reads leave customLabel null unless the row's type is TYPE_CUSTOM; copyFrom takes
	 * whatever label the source gives.
	 */
	private String poBox, extendedAddress, street, locality, region, postalCode, country, customLabel;

	private int type;


	public PostalAddressEntity(Cursor cursor) throws IOException
	{
		if (!StructuredPostal.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
			throw new IOException("can not load contact");

		contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		poBox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
		// The extended address is stored in the NEIGHBORHOOD column in both directions, and apply
		// writes it back there.
		extendedAddress = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
		street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		locality = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		region = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		postalCode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
		type = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
		customLabel = type == StructuredPostal.TYPE_CUSTOM ? cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL)) : null;
	}


	public PostalAddressEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
	{
		// With nothing pending, it returns false and hands nothing to the editor.
		if (!dirty && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			rawContactEditor.deleteData(contactId);
			// The flag is reset so that a second apply returns false instead of deleting again.
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			// -1 marks an entity with no provider row yet, so a new data row is inserted; -2 is
			// refused because there is no row id to update.
			if (contactId == -1)
			{
				builder = rawContactEditor.newDataBuilder();
			}
			else if (contactId == -2)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = rawContactEditor.newUpdateBuilder(contactId);
			}
			builder.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredPostal.POBOX, poBox);
			builder.withValue(StructuredPostal.NEIGHBORHOOD, extendedAddress);
			builder.withValue(StructuredPostal.STREET, street);
			builder.withValue(StructuredPostal.CITY, locality);
			builder.withValue(StructuredPostal.REGION, region);
			builder.withValue(StructuredPostal.POSTCODE, postalCode);
			builder.withValue(StructuredPostal.COUNTRY, country);
			builder.withValue(StructuredPostal.TYPE, type);
			builder.withValue(StructuredPostal.LABEL, customLabel);
			rawContactEditor.applyBuilder(builder);
		}
		// Reached after a delete, insert or update, so the entity is now clean and apply reports
		// that it did work.
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
	{
		return SyncPostal.class.isInstance(info);
	}


	@Override
	public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
	{
		SyncPostal postal = (SyncPostal) entity;
		poBox = postal.getPoBox();
		extendedAddress = postal.getExtendedAddress();
		street = postal.getStreet();
		locality = postal.getLocality();
		region = postal.getRegion();
		postalCode = postal.getPostalCode();
		country = postal.getCountry();
		type = postal.getType();
		customLabel = postal.getCustomLabel();
		dirty = true;
	}


	@Override
	public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
	{
		// The key check runs first, so the casts only happen on SyncPostal instances;
		// TextUtils.equals treats two null labels as equal.
		return matchesIdentifier(info) && type == ((SyncPostal) info).getType() && TextUtils.equals(customLabel, ((SyncPostal) info).getCustomLabel());
	}


	@Override
	public String getKey()
	{
		// The class name and the seven parts are passed to CertificateCodec.join with ':'; type
		// and label are left out, so two addresses that differ only in type share a key.
		return CertificateCodec.join(":", new String[] { "org.dmfs.sync.entities.contacts.SyncPostal", poBox, extendedAddress, street, locality, region,
			postalCode, country });
	}


	@Override
	public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
	{
		return isCompatible(info) && getKey().equals(info.getKey());
	}


	@Override
	public String getPoBox()
	{
		return poBox;
	}


	@Override
	public String getExtendedAddress()
	{
		return extendedAddress;
	}


	@Override
	public String getStreet()
	{
		return street;
	}


	@Override
	public String getLocality()
	{
		return locality;
	}


	@Override
	public String getRegion()
	{
		return region;
	}


	@Override
	public String getPostalCode()
	{
		return postalCode;
	}


	@Override
	public String getCountry()
	{
		return country;
	}


	@Override
	public int getType()
	{
		return type;
	}


	@Override
	public String getCustomLabel()
	{
		return customLabel;
	}
}
