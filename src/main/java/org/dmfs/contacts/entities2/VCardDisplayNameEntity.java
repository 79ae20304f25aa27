package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.DisplayNameSource;
import org.dmfs.values.ValueException;

/**
 * A vCard entity for a Display Name.
 */
public class VCardDisplayNameEntity extends VCardEntity implements DisplayNameSource
{
	/**
	 * The display name of this entity.
	 */
	private String displayName;

	/**
	 * The name entity of this vCard.
	 */
	private TextEntity nameEntity = null;


	/**
	 * Create a display name entity from a vCard entity.
	 * 
	 * @param p
	 *            A vCard entity containing the display name.
	 * @throws IOException
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public VCardDisplayNameEntity(PropertyWrapper p) throws IOException,
		PropertyException,
		ValueException
	{
		super();
		if (!"FN".equals(p.getName()))
		{
			throw new IOException("can not load contact");
		}

		// The property is kept so that a later change can remove it from the card.
		displayName = ((TextEntity) p).getText();
		nameEntity = (TextEntity) p;
	}


	/**
	 * Create a display name entity from a sync entity.
	 * 
	 * @param e
	 *            A bare sync entity to copy data from.
	 * @throws Exception
	 */
	public VCardDisplayNameEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public boolean applyToCard(VCard v) throws EntityNotFoundException
	{
		if (!changed && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			v.removeProperty(nameEntity);
			deleted = false;
			changed = false;
			nameEntity = null;
			return true;
		}

		if (changed)
		{
			if (nameEntity != null)
			{
				// A null display name removes the FN property and adds nothing in its place.
				v.removeProperty(nameEntity);
			}
			if (displayName != null)
			{
				nameEntity = (TextEntity) VCard.createEntity("", "FN", displayName);
				v.addProperty(nameEntity);
			}
		}

		changed = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return DisplayNameSource.class.isInstance(e);
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}


	@Override
	public void copyFrom(SyncEntity d)
	{
		// Unlike the date entities, a null name is accepted and marks the entity changed, which
		// clears FN on the next applyToCard.
		displayName = ((DisplayNameSource) d).getDisplayName();
		changed = true;
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// TextUtils.equals treats two null names as equal.
		return matchesIdentifier(e)
			&& TextUtils.equals(displayName, ((DisplayNameSource) e).getDisplayName());
	}


	@Override
	public String getKey()
	{
		// The id is fixed, so a contact holds at most one display name and any two match each
		// other.
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return isCompatible(e)
			&& getKey().equals(e.getKey());
	}
}
