package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.DefaultTypeParam;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.values.ValueException;

/**
 * An entity representing an email address in a vCard.
 */
public class VCardEmailEntity extends VCardEntity implements SyncEmail
{
	/**
	 * The address of this entity.
	 */
	private String address, customLabel;

	/**
	 * The entities of this vCard.
	 */
	private TextEntity emailEntity = null;
	/**
	 * This is the X-ABLABEL property that shares its group with the EMAIL property.
	 */
	private TextEntity labelEntity = null;

	/**
	 * The type of this entity.
	 */
	private int type;


	/**
	 * Create an email entity from a vCard entity.
	 * 
	 * @param e
	 *            A vCard entity containing the information for the email address.
	 * @throws IOException
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public VCardEmailEntity(PropertyWrapper e) throws IOException,
		PropertyException,
		ValueException
	{
		super();
		if (!"EMAIL".equals(e.getName()))
		{
			throw new IOException("can not load contact");
		}

		TextEntity t = (TextEntity) e;
		address = t.getText();
		// The type comes from the EMAIL property; a later loadLabel call may overwrite it.
		type = t.getTypeIndex();

		emailEntity = t;
	}


	/**
	 * Create an email entity from a sync entity.
	 * 
	 * @param e
	 *            A sync entity to read attributes from.
	 * @throws Exception
	 */
	public VCardEmailEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public void loadLabel(TextEntity t) throws PropertyException,
		ValueException
	{
		String lText = t.getText();
		type = DefaultTypeParam.parseType(lText);
		// A custom label is parsed only when the type comes back as 0.
		if (type == 0)
		{
			customLabel = DefaultTypeParam.parseCustomLabel(lText);
			Log2.log("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "get custom type from label " + customLabel);
		}

		labelEntity = t;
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
			// The EMAIL property and its label are both removed. The labelEntity field itself is
			// kept.
			v.removeProperty(emailEntity);
			if (labelEntity != null)
			{
				v.removeProperty(labelEntity);
			}

			deleted = false;
			changed = false;
			emailEntity = null;
			return true;
		}

		if (changed)
		{
			if (emailEntity != null)
			{
				// The EMAIL property is replaced rather than edited, so that the new one can carry
				// a different group.
				v.removeProperty(emailEntity);
			}

			// With a null address, the old EMAIL property is removed and nothing is added. Any
			// label property stays on the card.
			if (address != null)
			{
				String newLabel = DefaultTypeParam.toParamValue(type, customLabel);
				String newGroup = "";
				// An existing label keeps its group, so the new EMAIL stays tied to it. When no
				// label is needed, the group stays empty.
				if (labelEntity != null && newLabel != null)
				{
					newGroup = labelEntity.getGroup();
				}
				if (labelEntity == null && newLabel != null)
				{
					newGroup = "itememail" + address.replaceAll("[^a-zA-Z0-9]+", "");
				}

				emailEntity = (TextEntity) VCard.createEntity(newGroup, "EMAIL", address);
				emailEntity.setType(type);
				v.addProperty(emailEntity);

				if (newLabel != null)
				{
					Log2.log("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "Committing label " + newLabel);
					if (labelEntity != null)
					{
						labelEntity.setText(newLabel);
					}
					else
					{
						labelEntity = (TextEntity) VCard.createEntity(newGroup, "X-ABLABEL", newLabel);
						v.addProperty(labelEntity);
					}
				}
				else
				{
					if (labelEntity != null)
					{
						// The label property is dropped from the card and the field is cleared.
						v.removeProperty(labelEntity);
						labelEntity = null;
					}
				}
			}
		}

		changed = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return SyncEmail.class.isInstance(e);
	}


	@Override
	public String getAddress()
	{
		return address;
	}


	@Override
	public void copyFrom(SyncEntity d)
	{
		SyncEmail s = (SyncEmail) d;

		address = s.getAddress();
		type = s.getType();
		customLabel = s.getLabel();
		// Every field is overwritten, including with nulls, and the entity is always marked
		// changed.
		changed = true;
	}


	@Override
	public int getType()
	{
		return type;
	}


	@Override
	public boolean matches(SyncEntity e)
		throws Exception
	{
		// the sync id covers the address, type and label are compared here
		return matchesIdentifier(e)
			&& type == ((SyncEmail) e).getType()
			&& TextUtils.equals(customLabel, ((SyncEmail) e).getLabel());
	}


	@Override
	public String getKey()
	{
		// The address is used verbatim, so the match is case-sensitive. Type and custom label are
		// compared only in matches.
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return isCompatible(e)
			&& getKey().equals(e.getKey());
	}


	@Override
	public String getLabel()
	{
		return customLabel;
	}

}
