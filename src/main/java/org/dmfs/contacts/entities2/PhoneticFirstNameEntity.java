/*
 * Maps the phonetic first name of a contact between the X-PHONETIC-FIRST-NAME vCard property and a
 * SyncPhoneticFirstName. Writing depends on the phonetic-names sync setting. copyFrom marks the
 * entity changed. applyToCard then removes the tracked property and, for a non-empty name, adds a
 * new one. An empty name is handled like a delete, so the card never gets an empty property from
 * here.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;
import org.dmfs.values.ValueException;

/**
 * The X-PHONETIC-FIRST-NAME property. Its identity is constant, so matches decides by
 * comparing the text.
 */
public class PhoneticFirstNameEntity extends VCardEntity implements SyncPhoneticFirstName
{
	private String phoneticFirstName;
	
	/**
	 * Property read from or last written to the card; it is removed before any rewrite and set to
	 * null after a removal.
	 */
	private TextEntity entity = null;
	
	public PhoneticFirstNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public PhoneticFirstNameEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("X-PHONETIC-FIRST-NAME".equals(entry.getName()))
		{
			TextEntity te = (TextEntity) entry;
			phoneticFirstName = te.getText();
		}
		else
		{
			throw new IOException("can not load contact");
		}
		entity = (TextEntity) entry;
		Log2.debug("org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity", "Create VCardEntity PHONETIC_FIRST_NAME from entry " + phoneticFirstName);
	}
	
	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncPhoneticFirstName.class.isInstance(entity);
	}
	
	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}
	
	@Override
	public String getPhoneticFirstName()
	{
		return phoneticFirstName;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		phoneticFirstName = ((SyncPhoneticFirstName) entry).getPhoneticFirstName();
		changed = true;
	}
	
	@Override
	public boolean applyToCard(VCard card) throws EntityNotFoundException
	{
		// With phonetic sync off, pending changes and deletes stay flagged and the card is left
		// unchanged.
		if (!SyncSettings.syncPhoneticNames)
		{
			return false;
		}
		if (!changed && !deleted)
		{
			return false;
		}
		// an empty phonetic name removes the property
		if (deleted || TextUtils.isEmpty(phoneticFirstName))
		{
			// TextUtils.isEmpty counts null and "" alike, so a name cleared on the other side
			// removes X-PHONETIC-FIRST-NAME and resets both flags, as a delete does.
			card.removeProperty(entity);
			deleted = false;
			changed = false;
			entity = null;
			return true;
		}
		if (changed)
		{
			if (entity != null)
			{
				card.removeProperty(entity);
			}
			if (phoneticFirstName != null)
			{
				entity = (TextEntity) VCard.createEntity("", "X-PHONETIC-FIRST-NAME", phoneticFirstName);
				card.addProperty(entity);
			}
		}
		// Clearing changed here makes the next call return false until new data arrives.
		changed = false;
		return true;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, but null and "" still differ, so such a pair
		// does not match.
		return matchesIdentifier(entry) && TextUtils.equals(phoneticFirstName, ((SyncPhoneticFirstName) entry).getPhoneticFirstName());
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
	
}
