package org.dmfs.contacts.entities2;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.values.ValueException;

/**
 * A vCard entity for a Birthday.
 */
public class VCardBirthdayEntity extends VCardEntity implements SyncBirthday
{
	/**
	 * The birthday of this entity.
	 */
	private Date birthday;

	/**
	 * The date entity of this entity.
	 */
	private DateEntity birthdayEntity = null;


	/**
	 * Create a birthday entity from a parsed date.
	 * 
	 * @param e
	 *            A date entity with the birthday.
	 * @throws IOException
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public VCardBirthdayEntity(PropertyWrapper e) throws IOException,
		PropertyException,
		ValueException
	{
		super();
		// Only BDAY is accepted.
		if (!"BDAY".equals(e.getName()))
		{
			throw new IOException("can not load contact");
		}

		DateEntity t = (DateEntity) e;
		// An unparseable date throws IllegalArgumentException, which the constructor does not
		// declare.
		try
		{
			birthday = t.getDate();
		}
		catch (ParseException e1)
		{
			throw new IllegalArgumentException("invalid birthday");
		}

		birthdayEntity = t;
	}


	/**
	 * Create a birthday entity from a sync entity.
	 * 
	 * @param e
	 *            A sync entity with the birthday.
	 * @throws Exception
	 */
	public VCardBirthdayEntity(SyncEntity e) throws Exception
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
			v.removeProperty(birthdayEntity);
			deleted = false;
			changed = false;
			birthdayEntity = null;
			return true;
		}

		if (changed)
		{
			if (birthdayEntity != null)
			{
				// The old property is removed and a new BDAY is added, rather than editing the
				// existing one.
				v.removeProperty(birthdayEntity);
			}
			birthdayEntity = (DateEntity) VCard.createEntity("", "BDAY", birthday);
			v.addProperty(birthdayEntity);
		}

		changed = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return (SyncBirthday.class.isInstance(e));
	}


	@Override
	public Date getDate()
	{
		return birthday;
	}


	@Override
	public void copyFrom(SyncEntity d)
	{
		Date b = ((SyncBirthday) d).getDate();
		// A null date is ignored and leaves changed false, so an entity built from a sync entity
		// without a date writes nothing.
		if (b != null)
		{
			birthday = b;
			changed = true;
		}
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// A null birthday never counts as equal content.
		return matchesIdentifier(e)
			&& birthday != null
			&& birthday.equals(((SyncBirthday) e).getDate());
	}


	@Override
	public String getKey()
	{
		// The id is fixed, so any two birthdays match each other and a contact holds at most one.
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return isCompatible(e)
			&& getKey().equals(e.getKey());
	}

}
