/*
 * Mirrors the TITLE property of a vCard as a sync title entity holding a single text value. An
 * instance is built from a card property or filled by copyFrom, and applyToCard removes the old
 * TITLE and, if a title is set, adds a new one. Matching relies on the key alone, which embeds the
 * title text.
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
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.values.ValueException;

/**
 * Title entity for entity2 syncing.
 * 
 */
public class ContactTitle extends VCardEntity implements SyncTitle
{
	/**
	 * Title
	 */
	private String title;

	/**
	 * TITLE property read from or last written to the card, held so applyToCard can remove it.
	 */
	private TextEntity titleEntity = null;


	/**
	 * Create a new TITLE entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws PropertyException
	 */
	public ContactTitle(PropertyWrapper e) throws IOException, PropertyException, ValueException
	{
		super();
		// Any other property name throws IOException; the cast assumes a TextEntity.
		if ("TITLE".equals(e.getName()))
		{
			TextEntity te = (TextEntity) e;
			this.title = te.getText();
			this.titleEntity = te;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	/**
	 * Create a new TITLE entity from sync entity
	 *
	 * @param e
	 *            SyncTitle
	 * @throws Exception
	 */
	public ContactTitle(SyncEntity e) throws Exception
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
				vCard.removeProperty(this.titleEntity);
				deleted = false;
				changed = false;
				this.titleEntity = null;
				return true;
			}

			if (changed)
			{
				if (this.titleEntity != null)
				{
					// The old TITLE is removed before a replacement is added, so a null title
					// simply deletes it from the card.
					vCard.removeProperty(this.titleEntity);
				}

				if (this.title != null)
				{
					this.titleEntity = (TextEntity) VCard.createEntity("", "TITLE", this.title);
					vCard.addProperty(this.titleEntity);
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
		return e instanceof SyncTitle;
	}


	@Override
	public String getTitle()
	{
		return this.title;
	}


	@Override
	public void copyFrom(SyncEntity e)
	{
		this.title = ((SyncTitle) e).getTitle();
		// Marks the entity changed so the next applyToCard writes the copied title to the card.
		changed = true;
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// There are no fields beyond the title text, so matching is the same as an identifier
		// match.
		return this.matchesIdentifier(e);

	}


	@Override
	public String getKey()
	{
		// The title is used verbatim, so a null title gives a key ending in "null".
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + this.title;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return this.isCompatible(e) && this.getKey().equals(e.getKey());
	}

}
