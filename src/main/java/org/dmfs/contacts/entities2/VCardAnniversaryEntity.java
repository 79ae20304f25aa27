/*
 * Wraps the anniversary date of a vCard, read from an ANNIVERSARY or X-ANNIVERSARY property, as a
 * sync entity. An instance either comes from a parsed property, whose reference it keeps for later
 * edits, or from another sync entity, where the base constructor calls copyFrom. copyFrom and
 * markDeleted only set flags and fields; applyToCard later writes them to the card and clears the
 * flags. Identity uses a fixed key, so any two anniversaries match by identifier, and matches then
 * compares the dates.
 */
package org.dmfs.contacts.entities2;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.values.ValueException;

public class VCardAnniversaryEntity extends VCardEntity implements SyncAnniversary
{
	/**
	 * The anniversary of this entity.
	 */
	private Date anniversary;

	/**
	 * The date entity of this entity.
	 */
	private DateEntity anniversaryEntity = null;


	/**
	 * Create an anniversary entity from a parsed date.
	 * 
	 * @param e
	 *            A date entity with the anniversary.
	 * @throws IOException
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public VCardAnniversaryEntity(PropertyWrapper e) throws IOException,
		PropertyException,
		ValueException
	{
		super();
		// Both property names are accepted; any other name throws an IOException.
		if (!"X-ANNIVERSARY".equals(e.getName()) && !"ANNIVERSARY".equals(e.getName()))
		{
			throw new IOException("can not load contact");
		}

		// The cast assumes the wrapper for these names is a DateEntity; otherwise it throws a
		// ClassCastException.
		DateEntity t = (DateEntity) e;
		try
		{
			// If parsing fails, the catch stores Date(0), the epoch, so the contact still loads.
			anniversary = t.getDate();
		}
		catch (ParseException e1)
		{
			// just continue with invalid date
			anniversary = new Date(0);
		}

		anniversaryEntity = t;
		Log2.log("org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity",
			"Create VCardentity ANNIVERSARY from entry " + anniversary.toString());
	}


	/**
	 * Create an anniversary entity from a sync entity.
	 * 
	 * @param e
	 *            A sync entity with the anniversary.
	 * @throws Exception
	 */
	public VCardAnniversaryEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public boolean applyToCard(VCard v) throws EntityNotFoundException
	{
		// With nothing pending the card is left untouched and false is returned.
		if (!changed && !deleted)
		{
			return false;
		}

		else if (deleted)
		{
			// Deletion is checked before change because markDeleted sets both flags. Clearing the
			// reference makes a later change add a fresh property.
			v.removeProperty(anniversaryEntity);
			deleted = false;
			changed = false;
			anniversaryEntity = null;
			return true;
		}

		if (changed)
		{
			// An existing property is updated in place and keeps its name and group. Otherwise a
			// new property is added, always named X-ANNIVERSARY.
			if (anniversaryEntity != null)
			{
				anniversaryEntity.setDate(anniversary);
			}

			else
			{
				anniversaryEntity = (DateEntity) VCard.createEntity("", "X-ANNIVERSARY", anniversary);
				v.addProperty(anniversaryEntity);
			}
		}

		changed = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return (SyncAnniversary.class.isInstance(e));
	}


	@Override
	public Date getDate()
	{
		return anniversary;
	}


	@Override
	public void copyFrom(SyncEntity d)
	{
		Date a = ((SyncAnniversary) d).getDate();
		// A null date from the source is ignored and changed stays false.
		if (a != null)
		{
			anniversary = a;
			changed = true;
		}
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// The key is constant, so the date comparison decides; a null local date never matches.
		return matchesIdentifier(e)
			&& anniversary != null
			&& anniversary.equals(((SyncAnniversary) e).getDate());
	}


	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return isCompatible(e)
			&& getKey().equals(e.getKey());
	}

}
