/*
 * Maps the phonetic last name of a contact between the X-PHONETIC-LAST-NAME vCard property and a
 * SyncPhoneticLastName. Nothing is written while the phonetic-names sync setting is off. copyFrom
 * marks the entity changed. applyToCard then removes the tracked property and, for a non-empty
 * name, adds a replacement. An empty name is treated like a delete, so no empty property is
 * written.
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
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;
import org.dmfs.values.ValueException;

/**
 * The X-PHONETIC-LAST-NAME property. Its identity is constant, so matches decides by
 * comparing the text.
 */
public class PhoneticLastNameEntity extends VCardEntity implements SyncPhoneticLastName
{
	private String phoneticLastName;
	/**
	 * Property read from or last written to the card; it is removed before a rewrite and set to
	 * null after a removal.
	 */
	private TextEntity entity = null;
	
	public PhoneticLastNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public PhoneticLastNameEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("X-PHONETIC-LAST-NAME".equals(entry.getName()))
		{
			TextEntity te = (TextEntity) entry;
			phoneticLastName = te.getText();
		}
		else
		{
			throw new IOException("can not load contact");
		}
		entity = (TextEntity) entry;
		Log2.debug("org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity", "Create VCardEntity PHONETIC_LAST_NAME from entry " + phoneticLastName);
	}
	
	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncPhoneticLastName.class.isInstance(entity);
	}
	
	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
	}
	
	@Override
	public String getPhoneticLastName()
	{
		return phoneticLastName;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		phoneticLastName = ((SyncPhoneticLastName) entry).getPhoneticLastName();
		changed = true;
	}
	
	@Override
	public boolean applyToCard(VCard card) throws EntityNotFoundException
	{
		// With phonetic sync off, the flags stay set and the card is left unchanged, so the change
		// is kept for a later run.
		if (!SyncSettings.syncPhoneticNames)
		{
			return false;
		}
		if (!changed && !deleted)
		{
			return false;
		}
		// an empty phonetic name removes the property
		if (deleted || TextUtils.isEmpty(phoneticLastName))
		{
			// TextUtils.isEmpty counts null and "" alike, so a name cleared on the other side
			// removes X-PHONETIC-LAST-NAME and resets both flags, as a delete does.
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
			if (phoneticLastName != null)
			{
				entity = (TextEntity) VCard.createEntity("", "X-PHONETIC-LAST-NAME", phoneticLastName);
				card.addProperty(entity);
			}
		}
		// Clearing changed makes later calls return false until copyFrom or a delete sets a flag
		// again.
		changed = false;
		return true;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, but null and "" differ, so such a pair does
		// not match.
		return matchesIdentifier(entry) && TextUtils.equals(phoneticLastName, ((SyncPhoneticLastName) entry).getPhoneticLastName());
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
	
}
