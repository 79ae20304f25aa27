package org.dmfs.contacts.entities2;

import java.io.IOException;

import org.dmfs.mimedir.Entity;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.exceptions.ModificationException;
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

	private TextEntity titleEntity = null;


	/**
	 * Create a new TITLE entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws InvalidValueException
	 */
	public ContactTitle(Entity e) throws IOException, InvalidValueException, ValueException
	{
		super();
		// Only a TITLE property is accepted, and it must be a TextEntity; anything else is
		// rejected with IOException.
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
	public boolean applyToCard(VCard vCard) throws ModificationException
	{
		if (changed || deleted)
		{
			if (deleted)
			{
				// Deletion takes precedence over a pending change, and both flags are cleared.
				vCard.removeComponent(this.titleEntity);
				deleted = false;
				changed = false;
				this.titleEntity = null;
				return true;
			}

			if (changed)
			{
				if (this.titleEntity != null)
				{
					vCard.removeComponent(this.titleEntity);
				}

				// With a null title, the old TITLE is removed and nothing replaces it; the method
				// still returns true.
				if (this.title != null)
				{
					this.titleEntity = (TextEntity) VCard.createEntity("", "TITLE", this.title);
					vCard.addComponent(this.titleEntity);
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
	public void readFrom(SyncEntity e)
	{
		this.title = ((SyncTitle) e).getTitle();
		changed = true;
	}


	@Override
	public boolean equalsContent(SyncEntity e) throws Exception
	{
		// The title is the only field, and it is already in the sync id, so matching ids means
		// equal content.
		return this.matchesEntity(e);

	}


	@Override
	public String getSyncId()
	{
		// A null title gives an id ending in "null".
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + this.title;
	}


	@Override
	public boolean matchesEntity(SyncEntity e) throws Exception
	{
		return this.isCompatible(e) && this.getSyncId().equals(e.getSyncId());
	}

}
