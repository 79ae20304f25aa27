/*
 * Mirrors one X-ABRELATEDNAMES property of a vCard, a related person's name with a relation type
 * or custom relation label, as a sync entity. An instance is built from a card property, with
 * loadLabel applying a paired X-ABLABEL, or filled by copyFrom from another sync entity.
 * applyToCard writes the name and its label back under a shared group, but changes nothing while
 * SyncSettings.syncRelations is off. Identity is the name alone; matches also compares relation
 * type and label.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.vcard.RelatedNameTypes;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelatedName;
import org.dmfs.values.ValueException;

/**
 * Related name entity for entity2 syncing.
 * 
 */
public class ContactRelatedName extends VCardEntity implements SyncRelatedName
{
	/**
	 * Type of relation
	 */
	private int type;

	/**
	 * custom type label
	 */
	private String customType;

	/**
	 * The related person's name
	 */
	private String name;

	/**
	 * Card property this relation was read from or last wrote, removed before a replacement is
	 * added.
	 */
	private TextEntity relationEntity = null;
	/**
	 * Paired X-ABLABEL property, null until loadLabel runs or applyToCard writes a label.
	 */
	private TextEntity labelEntity = null;


	/**
	 * Create a new X-ABRELATEDNAMES entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws PropertyException
	 */
	public ContactRelatedName(PropertyWrapper e) throws IOException, PropertyException, ValueException
	{
		super();
		// Any other property name throws IOException; the cast below assumes a TextEntity.
		if ("X-ABRELATEDNAMES".equals(e.getName()))
		{
			TextEntity te = (TextEntity) e;
			this.name = te.getText();
			/**
			 * type of the relation
			 */
			this.type = te.getTypeIndex();
			// Type 0 means no known relation type, so the raw TYPE parameter values are kept as a
			// custom label.
			if (this.type == 0)
			{
				/**
				 * custom type from the TYPE parameter
				 */
				this.customType = RelatedNameTypes.customTypeFromTypes((Set) te.getParameterValues("TYPE"));
				Log2.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "get custom type " + this.customType);
			}
			this.relationEntity = te;
			Log2.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "Create VCardentity Relation from entry " + name + " type " + type);
		}
		else
		{
			throw new IOException("can not load contact");
		}

	}


	/**
	 * Create a new X-ABRELATEDNAMES entity from sync entity
	 *
	 * @param e
	 *            SyncRelatedName
	 * @throws Exception
	 */
	public ContactRelatedName(SyncEntity e) throws Exception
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
		// A label overrides the type from the TYPE parameter; 0 means the label names no known
		// relation and is kept as custom text.
		this.type = RelatedNameTypes.typeFromLabel(rawLabel);
		if (this.type == 0)
		{
			/**
			 * Try to extract custom label
			 */
			this.customType = RelatedNameTypes.customTypeFromLabel(rawLabel);
			Log2.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "get custom type from label " + this.customType);
		}
		this.labelEntity = te;
	}


	@Override
	public boolean applyToCard(VCard vCard) throws EntityNotFoundException, ParameterException
	{
		// With relation syncing switched off the card is left as is and the changed and deleted
		// flags stay set, so the work remains pending.
		if (!SyncSettings.syncRelations)
		{
			return false;
		}
		if (changed || deleted)
		{
			if (deleted)
			{
				// Deletion takes precedence: name and any label are removed, both flags are
				// cleared and true reports the modification.
				vCard.removeProperty(this.relationEntity);
				if (this.labelEntity != null)
				{
					vCard.removeProperty(this.labelEntity);
				}
				deleted = false;
				changed = false;
				this.relationEntity = null;
				return true;
			}
			if (changed)
			{
				if (this.relationEntity != null)
				{
					// The old property is always removed and re-created, so a null name leaves the
					// card without it.
					vCard.removeProperty(this.relationEntity);
				}

				if (this.name != null)
				{
					/**
					 * Get type
					 */
					final String newLabel = RelatedNameTypes.toLabel(this.type, this.customType);
					// Reusing the existing label's group keeps the new property paired with that
					// label.
					String group = "";
					if (this.labelEntity != null && newLabel != null)
					{
						group = this.labelEntity.getGroup();
					}
					// A new label needs a group; for example name "Anna-Marie O'Neil" gives
					// "itemrelAnnaMarieONeil", as letters and digits are kept and every other run
					// is dropped.
					if (this.labelEntity == null && newLabel != null)
					{
						/**
						 * Make sure we use a group for the label so it can be paired with the actual name, create a dumb, generic group name from the
						 * name
						 */
						group = "itemrel" + this.name.replaceAll("[^a-zA-Z\\d]+", "");
					}

					this.relationEntity = (TextEntity) VCard.createEntity(group, "X-ABRELATEDNAMES", this.name);
					// For a custom type a type index is derived from the custom label, so TYPE is
					// still set where possible.
					this.relationEntity.setType(this.type != 0 ? this.type : RelatedNameTypes.typeFromCustomType(this.customType));
					vCard.addProperty(this.relationEntity);
					/**
					 * Set X-ABLabel
					 */
					if (newLabel != null)
					{
						Log2.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "Committing label " + newLabel);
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
			// Reached after a change with or without a name; true tells the caller the card was
			// touched.
			changed = false;
			return true;
		}
		return false;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return SyncRelatedName.class.isInstance(e);
	}


	@Override
	public String getRelatedName()
	{
		return this.name;
	}


	@Override
	public void copyFrom(SyncEntity e)
	{
		SyncRelatedName se = (SyncRelatedName) e;
		// Takes name, relation type and label from a SyncRelatedName and sets changed so the next
		// applyToCard rewrites the card.
		this.name = se.getRelatedName();
		this.type = se.getRelationType();
		this.customType = se.getRelationLabel();
		changed = true;
	}


	@Override
	public int getRelationType()
	{
		return this.type;
	}


	@Override
	public boolean matches(SyncEntity e) throws Exception
	{
		// Equal keys mean equal names; relation type must also match, and two null labels count as
		// equal.
		if (this.matchesIdentifier(e))
		{
			if (this.type != ((SyncRelatedName) e).getRelationType())
			{
				return false;
			}
			if (!TextUtils.equals(this.customType, ((SyncRelatedName) e).getRelationLabel()))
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
		// The name is used verbatim, so a null name gives a key ending in "null".
		return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + this.name;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return this.isCompatible(e) && this.getKey().equals(e.getKey());
	}


	@Override
	public String getRelationLabel()
	{
		return this.customType;
	}

}
