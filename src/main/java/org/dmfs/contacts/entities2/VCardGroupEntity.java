package org.dmfs.contacts.entities2;

import java.io.IOException;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncGroup;
import org.dmfs.values.ValueException;

/**
 * A vCard entity that associates a contact with a group.
 */
public class VCardGroupEntity extends VCardEntity implements SyncGroup
{
	/**
	 * The name of the group.
	 */
	private String group;

	/**
	 * The category entity in the vCard.
	 */
	private TextListEntity groupEntity = null;


	/**
	 * Create a group entity from a vCard entity.
	 * 
	 * @param e
	 *            A vCard entity to create the group from.
	 * @throws IOException
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public VCardGroupEntity(PropertyWrapper e) throws IOException,
		PropertyException,
		ValueException
	{
		super();
		if (!"CATEGORIES".equals(e.getName()))
		{
			throw new IOException("can not load contact");
		}

		TextListEntity t = (TextListEntity) e;
		// Only the first comma-separated value is kept. "Work,Friends" yields "Work", and a
		// rewrite writes only that value back.
		group = t.getValues(",")[0];
		groupEntity = t;
	}


	/**
	 * Create a group entity from a sync entity.
	 * 
	 * @param e
	 *            The sync entity to read attributes from.
	 * @throws Exception
	 */
	public VCardGroupEntity(SyncEntity e) throws Exception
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
			v.removeProperty(groupEntity);
			deleted = false;
			changed = false;
			groupEntity = null;
			return true;
		}

		if (changed)
		{
			if (groupEntity != null)
			{
				// The old CATEGORIES property is removed even when no new one is written.
				v.removeProperty(groupEntity);
			}

			// a null group means no group
			if (group != null)
			{
				groupEntity = (TextListEntity) VCard.createEntity("", "CATEGORIES", group);
				v.addProperty(groupEntity);
			}
		}

		changed = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return SyncGroup.class.isInstance(e);
	}


	@Override
	public String getGroupName()
	{
		return group;
	}


	@Override
	public void copyFrom(SyncEntity d)
	{
		group = ((SyncGroup) d).getGroupName();
		// A null group is accepted and marks the entity changed, which removes the category on the
		// next applyToCard.
		changed = true;
	}


	@Override
	public boolean matches(SyncEntity e)
		throws Exception
	{
		// The sync id already carries the group name, so matching the entity is the whole content
		// check.
		return matchesIdentifier(e);
	}


	@Override
	public String getKey()
	{
		// The name is upper-cased, so "Work" and "WORK" match each other.
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + (group == null ? "" : group.toUpperCase());
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return isCompatible(e)
			&& getKey().equals(e.getKey());
	}

}
