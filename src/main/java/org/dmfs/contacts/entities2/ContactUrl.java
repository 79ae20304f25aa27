/*
 * Mirrors one URL property of a vCard, with its type and optional custom label, as a sync URL
 * entity. An instance is built from a card property, with loadLabel taking type and label from a
 * paired X-ABLABEL, or filled by copyFrom from another sync entity. applyToCard rewrites the URL
 * and its label under a shared group when changed is set, or removes both when deleted is set.
 * Identity is the URL text; matches also compares type and label.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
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

	/**
	 * URL property read from or last written to the card, removed before a replacement is added.
	 */
	private TextEntity urlEntity = null;
	/**
	 * Paired X-ABLABEL property, null until loadLabel runs or applyToCard writes a label.
	 */
	private TextEntity labelEntity = null;


	/**
	 * Create a new URL entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws PropertyException
	 */
	public ContactUrl(PropertyWrapper e) throws IOException, PropertyException, ValueException
	{
		super();
		// Any other property name throws IOException; the cast below assumes a TextEntity.
		if ("URL".equals(e.getName()))
		{
			TextEntity te = (TextEntity) e;
			this.url = te.getText();
			/**
			 * type of the URL
			 */
			this.type = te.getTypeIndex();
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
	public void loadLabel(TextEntity te) throws PropertyException, ValueException
	{
		/**
		 * Get label
		 */
		String rawLabel = te.getText();
		// A label overrides the type from the TYPE parameter; 0 means the label names no known URL
		// type and is kept as custom text.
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
	public boolean applyToCard(VCard vCard) throws EntityNotFoundException, ParameterException
	{
		if (changed || deleted)
		{
			if (deleted)
			{
				// Deletion takes precedence: URL and any label are removed, both flags are cleared
				// and true reports the modification.
				vCard.removeProperty(this.urlEntity);
				if (this.labelEntity != null)
				{
					vCard.removeProperty(this.labelEntity);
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
					// The old URL is removed and re-created, so a null URL leaves the card without
					// it.
					vCard.removeProperty(this.urlEntity);
				}

				if (this.url != null)
				{
					/**
					 * Get type
					 */
					final String newLabel = UrlTypes.toLabel(this.type, this.customType);
					// Reusing the existing label's group keeps the new URL paired with it.
					String group = "";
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
					// The stored type is written as is, with no lookup from the custom label when
					// it is 0.
					this.urlEntity.setType(this.type);
					vCard.addProperty(this.urlEntity);
					/**
					 * Set X-ABLabel
					 */
					if (newLabel != null)
					{
						Log2.log("org.dmfs.vcardadapter.entity.VCardURLEntity", "Committing label " + newLabel);
						if (this.labelEntity != null)
						{

							// The existing label is already in the card under the same group, so
							// only its text changes.
							this.labelEntity.setText(newLabel);
						}
						else
						{
							this.labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", newLabel);
							vCard.addProperty(this.labelEntity);
						}
					}
					else if (this.labelEntity != null)
					{
						// No label is needed any more, so the old X-ABLABEL is removed and
						// forgotten.
						vCard.removeProperty(this.labelEntity);
						this.labelEntity = null;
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
	public void copyFrom(SyncEntity e)
	{
		SyncUrl se = (SyncUrl) e;
		this.url = se.getUrl();
		this.type = se.getType();
		this.customType = se.getLabel();
		// Takes URL, type and label from a SyncUrl and sets changed so the next applyToCard
		// rewrites the card.
		changed = true;
	}


	@Override
	public int getType()
	{
		return this.type;
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// Equal keys mean equal URL text; type must also match, and two null labels count as
		// equal.
		if (this.matchesIdentifier(e))
		{
			if (this.type != ((SyncUrl) e).getType())
			{
				return false;
			}
			if (!TextUtils.equals(this.customType, ((SyncUrl) e).getLabel()))
			{
				return false;
			}
			return true;
		}
		return false;
	}


	@Override
	public String getKey()
	{
		// The URL text is appended verbatim, so keys differ for URLs that differ only in case or
		// trailing slash.
		return "org.dmfs.sync.entities.contacts.SyncUrl" + this.url;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return this.isCompatible(e) && this.getKey().equals(e.getKey());
	}


	@Override
	public String getLabel()
	{
		return this.customType;
	}

}
