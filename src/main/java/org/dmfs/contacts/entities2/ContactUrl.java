package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.Entity;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.exceptions.ModificationException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.UrlTypes;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncUrl;
import org.dmfs.values.ValueException;

/**
 * URL entity for entity2 syncing.
 * 
 */
public class ContactUrl extends VCardEntity implements SyncUrl
{
	/**
	 * Type
	 */
	private int type;

	/**
	 * custom type label
	 */
	private String customType;

	/**
	 * URL
	 */
	private String url;

	private TextEntity urlEntity = null;
	private TextEntity labelEntity = null;


	/**
	 * Create a new URL entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws InvalidValueException
	 */
	public ContactUrl(Entity e) throws IOException, InvalidValueException, ValueException
	{
		super();
		// Only a URL property is accepted, and it must be a TextEntity; anything else is rejected
		// with IOException.
		if ("URL".equals(e.getName()))
		{
			TextEntity te = (TextEntity) e;
			this.url = te.getText();
			/**
			 * type of the URL
			 */
			this.type = te.getType();
			this.urlEntity = te;
		}
		else
		{
			throw new IOException("can not load url");
		}

	}


	/**
	 * Create a new URL entity from sync entity
	 *
	 * @param e
	 *            SyncUrl
	 * @throws Exception
	 */
	public ContactUrl(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public void loadLabel(TextEntity te) throws InvalidValueException, ValueException
	{
		/**
		 * Get label
		 */
		String rawLabel = te.getText();
		// A paired X-ABLABEL overrides the type read from the URL property. Type 0 means the label
		// is custom.
		this.type = UrlTypes.typeFromLabel(rawLabel);
		if (this.type == 0)
		{
			/**
			 * Try to extract custom label
			 */
			this.customType = UrlTypes.customTypeFromLabel(rawLabel);
			Log2.log("org.dmfs.vcardadapter.entity.VCardURLEntity", "get custom type from label " + this.customType);
		}

		this.labelEntity = te;

	}


	@Override
	public boolean applyToCard(VCard vCard) throws ModificationException
	{
		if (changed || deleted)
		{
			if (deleted)
			{
				vCard.removeComponent(this.urlEntity);
				// The label belongs to this URL, so it leaves the card with it.
				if (this.labelEntity != null)
				{
					vCard.removeComponent(this.labelEntity);
				}
				deleted = false;
				changed = false;
				this.urlEntity = null;
				return true;
			}
			if (changed)
			{
				if (this.urlEntity != null)
				{
					vCard.removeComponent(this.urlEntity);
				}

				// With a null URL, the old URL property is removed, nothing is added and the label
				// is left as it is.
				if (this.url != null)
				{
					/**
					 * Get type
					 */
					final String newLabel = UrlTypes.toLabel(this.type, this.customType);
					String group = "";
					// Reusing the existing label's group keeps the new URL property paired with
					// that label.
					if (this.labelEntity != null && newLabel != null)
					{
						group = this.labelEntity.getGroup();
					}
					if (this.labelEntity == null && newLabel != null)
					{
						/**
						 * Make sure we use a group for the label so it can be paired with the actual url, create a dumb, generic group name from the url
						 */
						group = "itemurl" + this.url.replaceAll("[^a-zA-Z0-9]+", "");
					}

					this.urlEntity = (TextEntity) VCard.createEntity(group, "URL", this.url);
					// The type is written as is, and a custom type is not mapped to a numeric one
					// here.
					this.urlEntity.setType(this.type);
					vCard.addComponent(this.urlEntity);
					/**
					 * Set X-ABLabel
					 */
					if (newLabel != null)
					{
						Log2.log("org.dmfs.vcardadapter.entity.VCardURLEntity", "Committing label " + newLabel);
						if (this.labelEntity != null)
						{

							// The existing label is edited in place, so it keeps its group.
							this.labelEntity.setText(newLabel);
						}
						else
						{
							this.labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", newLabel);
							vCard.addComponent(this.labelEntity);
						}
					}
					else if (this.labelEntity != null)
					{
						// When the type needs no label, the old one is dropped from the card.
						vCard.removeComponent(this.labelEntity);
					}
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
		return SyncUrl.class.isInstance(e);
	}


	@Override
	public String getUrl()
	{
		return this.url;
	}


	@Override
	public void readFrom(SyncEntity e)
	{
		SyncUrl se = (SyncUrl) e;
		this.url = se.getUrl();
		this.type = se.getType();
		this.customType = se.getCustomType();
		changed = true;
	}


	@Override
	public int getType()
	{
		return this.type;
	}


	@Override
	public boolean equalsContent(SyncEntity e) throws Exception
	{
		if (this.matchesEntity(e))
		{
			// The same URL with a different type or custom label is the same entity with changed
			// content.
			if (this.type != ((SyncUrl) e).getType())
			{
				return false;
			}
			if (!TextUtils.equals(this.customType, ((SyncUrl) e).getCustomType()))
			{
				return false;
			}
			return true;
		}
		return false;
	}


	@Override
	public String getSyncId()
	{
		return "org.dmfs.sync.entities.contacts.SyncUrl" + this.url;
	}


	@Override
	public boolean matchesEntity(SyncEntity e) throws Exception
	{
		return this.isCompatible(e) && this.getSyncId().equals(e.getSyncId());
	}


	@Override
	public String getCustomType()
	{
		return this.customType;
	}

}
