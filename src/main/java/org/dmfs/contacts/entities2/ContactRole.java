/*
 * Mirrors the ROLE property of a vCard as a sync role entity holding a single text value. An
 * instance is built from a card property or filled by copyFrom, and applyToCard removes the old
 * ROLE and, if a role is set, adds a new one. Matching relies on the key alone, which embeds the
 * role text.
 */
package org.dmfs.contacts.entities2;

import java.io.IOException;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.values.ValueException;

/**
 * Role entity for entity2 syncing.
 * 
 */
public class ContactRole extends VCardEntity implements SyncRole
{
	/**
	 * Role
	 */
	private String role;

	/**
	 * ROLE property read from or last written to the card, held so applyToCard can remove it.
	 */
	private TextEntity roleEntity = null;


	/**
	 * Create a new ROLE entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws PropertyException
	 */
	public ContactRole(PropertyWrapper e) throws IOException, PropertyException, ValueException
	{
		super();
		// Any other property name throws IOException; the cast assumes a TextEntity.
		if ("ROLE".equals(e.getName()))
		{
			TextEntity te = (TextEntity) e;
			this.role = te.getText();
			this.roleEntity = te;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	/**
	 * Create a new ROLE entity from sync entity
	 *
	 * @param e
	 *            SyncRole
	 * @throws Exception
	 */
	public ContactRole(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public boolean applyToCard(VCard vCard) throws EntityNotFoundException, ParameterException
	{
		if (changed || deleted)
		{
			if (deleted)
			{
				// Deletion takes precedence over a pending change; both flags are cleared and true
				// reports the modification.
				vCard.removeProperty(this.roleEntity);
				deleted = false;
				changed = false;
				this.roleEntity = null;
				return true;
			}

			if (changed)
			{
				if (this.roleEntity != null)
				{
					// The old ROLE is removed before a replacement is added, so a null role simply
					// deletes it from the card.
					vCard.removeProperty(this.roleEntity);
				}

				if (this.role != null)
				{
					this.roleEntity = (TextEntity) VCard.createEntity("", "ROLE", this.role);
					vCard.addProperty(this.roleEntity);
				}
			}
			changed = false;
			return true;
		}
		return false;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return e instanceof SyncRole;
	}


	@Override
	public String getRole()
	{
		return this.role;
	}


	@Override
	public void copyFrom(SyncEntity e)
	{
		this.role = ((SyncRole) e).getRole();
		// Marks the entity changed so the next applyToCard writes the copied role to the card.
		changed = true;
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// There are no fields beyond the role text, so matching is the same as an identifier
		// match.
		return this.matchesIdentifier(e);

	}


	@Override
	public String getKey()
	{
		// The role text is used verbatim, so a null role gives a key ending in "null".
		return "org.dmfs.sync.entities.contacts.SyncOrganization:" + this.role;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return this.isCompatible(e) && this.getKey().equals(e.getKey());
	}

}
