/*
 * Mirrors one TEL or X-MS-TEL property of a vCard as a sync phone entity, so a phone number can be
 * compared with other sync entities and written back to the card. An instance is built either from
 * a parsed card property, with loadLabel later applying a grouped X-ABLABEL, or from another sync
 * entity, whose values copyFrom takes over and marks as changed. The changed and deleted flags
 * inherited from VCardEntity drive applyToCard, which rewrites the TEL property and its paired
 * label and then clears the flags. Identity is the number alone, while matches also needs equal
 * type and custom label.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.vcard.PhoneTypes;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.values.ValueException;

/**
 * Phone entity for entity2 syncing.
 * 
 */
public class ContactPhone extends VCardEntity implements SyncPhone
{
	/**
	 * Type of phone number
	 */
	private int type;

	/**
	 * custom type label
	 */
	private String customType;

	/**
	 * Phone number
	 */
	private String number;

	/**
	 * Card property this entity was read from or last wrote; applyToCard keeps it so the old
	 * property can be removed before a new one is added.
	 */
	private TextEntity phoneEntity = null;
	/**
	 * Paired X-ABLABEL property; null until loadLabel runs or applyToCard writes a label, and its
	 * group ties it to the TEL property.
	 */
	private TextEntity labelEntity = null;


	/**
	 * Create a new TEL entity from an existing vCard
	 *
	 * @param e
	 *            TextEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws PropertyException
	 */
	public ContactPhone(PropertyWrapper e) throws IOException, PropertyException, ValueException
	{
		super();
		// Only these two property names are accepted; any other name throws IOException, and the
		// cast below assumes the property is a TextEntity.
		if ("TEL".equals(e.getName()) || "X-MS-TEL".equals(e.getName()))
		{
			TextEntity te = (TextEntity) e;
			this.number = te.getText();
			/**
			 * type handling mobile, tel, sip
			 */
			this.type = te.getTypeIndex();
			// Type 0 is treated as no known phone type, so the raw TYPE parameter values are
			// turned into a custom label instead.
			if (this.type == 0)
			{
				/**
				 * custom type from the TYPE parameter
				 */
				this.customType = PhoneTypes.customTypeFromTypes((Set) te.getParameterValues("TYPE"));
				Log2.log("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type " + this.customType);
			}
			this.phoneEntity = te;
		}
		else
		{
			throw new IOException("can not load contact");
		}

	}


	/**
	 * Create a new TEL entity from sync entity
	 *
	 * @param e
	 *            SyncPhone
	 * @throws Exception
	 */
	public ContactPhone(SyncEntity e) throws Exception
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
		// A label overrides the type taken from the TYPE parameter in the constructor; 0 again
		// means the label names no known type and is kept as custom text.
		this.type = PhoneTypes.typeFromLabel(rawLabel);
		if (this.type == 0)
		{
			/**
			 * Try to extract custom label
			 */
			this.customType = PhoneTypes.customTypeFromLabel(rawLabel);
			Log2.log("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type from label " + this.customType);
		}

		this.labelEntity = te;

	}


	@Override
	public boolean applyToCard(VCard vCard) throws EntityNotFoundException, ParameterException
	{
		// Returns false without touching the card when nothing is pending.
		if (changed || deleted)
		{
			// Deletion takes precedence over a pending change: TEL and any label are removed, both
			// flags are cleared, and true reports that the card was modified.
			if (deleted)
			{
				vCard.removeProperty(this.phoneEntity);
				if (this.labelEntity != null)
				{
					vCard.removeProperty(this.labelEntity);
				}
				deleted = false;
				changed = false;
				this.phoneEntity = null;
				return true;
			}
			if (changed)
			{
				if (this.phoneEntity != null)
				{
					// The old TEL is removed and re-created rather than edited, so group and type
					// can change; with a null number the property simply disappears.
					vCard.removeProperty(this.phoneEntity);
				}

				if (this.number != null)
				{
					/**
					 * Get type
					 */
					final String newLabel = PhoneTypes.toLabel(this.type, this.customType);
					// Reusing the existing label's group keeps the new TEL paired with it; when no
					// label is to be written the group stays empty.
					String group = "";
					if (this.labelEntity != null && newLabel != null)
					{
						group = this.labelEntity.getGroup();
					}
					// A new label needs a group; for example number "+1 (555) 010-99" gives group
					// "itemtel155501099", because every run of non-digits is dropped.
					if (this.labelEntity == null && newLabel != null)
					{
						/**
						 * Make sure we use a group for the label so it can be paired with the actual phone number, create a dumb, generic group name from the
						 * number
						 */
						group = "itemtel" + this.number.replaceAll("[^\\d]+", "");
					}

					this.phoneEntity = (TextEntity) VCard.createEntity(group, "TEL", this.number);
					// For a custom type (0) a type index is derived from the custom label, so the
					// TYPE parameter still reflects it where possible.
					this.phoneEntity.setType(this.type != 0 ? this.type : PhoneTypes.typeFromCustomType(this.customType));
					vCard.addProperty(this.phoneEntity);
					/**
					 * Set X-ABLabel
					 */
					if (newLabel != null)
					{
						Log2.log("org.dmfs.vcardadapter.entity.VCardTELEntity", "Committing label " + newLabel);
						// An existing label already sits in the card under the same group, so only
						// its text is changed.
						if (this.labelEntity != null)
						{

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
						// forgotten; a later label gets a new property.
						vCard.removeProperty(this.labelEntity);
						this.labelEntity = null;
					}
				}
			}
			// Reached after a change whether or not a number was written; true tells the caller
			// the card was touched.
			changed = false;
			return true;
		}
		return false;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return SyncPhone.class.isInstance(e);
	}


	@Override
	public String getNumber()
	{
		return this.number;
	}


	@Override
	public void copyFrom(SyncEntity e)
	{
		SyncPhone se = (SyncPhone) e;
		// Takes number, type and label from a SyncPhone and sets changed, so the next applyToCard
		// replaces the card properties still held in phoneEntity and labelEntity.
		this.number = se.getNumber();
		this.type = se.getType();
		this.customType = se.getLabel();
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
		// Equal keys mean equal numbers; two null labels count as equal under TextUtils.equals.
		if (this.matchesIdentifier(e))
		{
			if (this.type != ((SyncPhone) e).getType())
			{
				return false;
			}
			if (!TextUtils.equals(this.customType, ((SyncPhone) e).getLabel()))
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
		// The number is used verbatim, so "555 0100" and "5550100" give different keys, and a null
		// number gives a key ending in "null".
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + this.number;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		// Requires both a SyncPhone and an identical key, so entities of other kinds never match.
		return this.isCompatible(e) && this.getKey().equals(e.getKey());
	}


	@Override
	public String getLabel()
	{
		return this.customType;
	}

}
