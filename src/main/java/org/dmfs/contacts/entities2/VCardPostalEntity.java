package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.AddressTypeParam;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;

/**
 * An entity representing a postal address in a vCard.
 */
public class VCardPostalEntity extends VCardEntity implements SyncPostal
{

	/**
	 * The postal address of this entity.
	 */
	private String poBox, extendedAddress, street, locality, region, postalCode, country, customLabel;

	/**
	 * The vCard entities of this entity.
	 */
	private StructuredTextEntity structuredEntity = null;
	/**
	 * This is the X-ABLABEL property that shares its group with the ADR property.
	 */
	private TextEntity labelEntity = null;

	/**
	 * The type of this entity.
	 */
	private int type;


	/**
	 * Create a postal entity from a vCard entity.
	 * 
	 * @param e
	 *            A vCard entity containing the address.
	 * @throws IOException
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public VCardPostalEntity(PropertyWrapper e) throws IOException,
		PropertyException,
		ValueException
	{
		super();
		if (!"ADR".equals(e.getName()))
		{
			throw new IOException("can not load contact");
		}

		// The component indexes 0 to 6 must match the order of the array passed to createEntity in
		// applyToCard.
		StructuredTextEntity a = (StructuredTextEntity) e;
		poBox = a.getComponent(0);
		extendedAddress = a.getComponent(1);
		street = a.getComponent(2);
		locality = a.getComponent(3);
		region = a.getComponent(4);
		postalCode = a.getComponent(5);
		country = a.getComponent(6);
		type = a.getTypeIndex();

		structuredEntity = a;
	}


	/**
	 * Create a postal entity from a sync entity.
	 * 
	 * @param e
	 *            A sync entity to read attributes from.
	 * @throws Exception
	 */
	public VCardPostalEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public void loadLabel(TextEntity t) throws PropertyException,
		ValueException
	{
		String lText = t.getText();
		type = AddressTypeParam.parseType(lText);
		// A custom label is parsed only when the type comes back as 0.
		if (type == 0)
		{
			customLabel = AddressTypeParam.parseCustomLabel(lText);
			Log2.log("org.dmfs.vcardadapter.entity.VCardADREntity", "get custom type from label " + customLabel);
		}

		labelEntity = t;
	}


	@Override
	public boolean applyToCard(VCard v) throws EntityNotFoundException
	{
		// Returns true whenever the card was touched. The flags are cleared, so a second call with
		// no new change returns false.
		if (!changed && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			// The ADR property and its label are both removed. The labelEntity field itself is
			// kept.
			v.removeProperty(structuredEntity);
			if (labelEntity != null)
			{
				v.removeProperty(labelEntity);
			}

			deleted = false;
			changed = false;
			structuredEntity = null;
			return true;
		}

		if (changed)
		{
			if (structuredEntity != null)
			{
				// The ADR property is replaced rather than edited, so that the new one can carry a
				// different group.
				v.removeProperty(structuredEntity);
			}

			String newLabel = AddressTypeParam.toParamValue(type, customLabel);
			String newGroup = "";
			// An existing label keeps its group, so the new ADR stays tied to it. When no label is
			// needed, the group stays empty.
			if (labelEntity != null && newLabel != null)
			{
				newGroup = labelEntity.getGroup();
			}

			if (labelEntity == null && newLabel != null)
			{
				// Country is left out, and null parts appear as "null". For example, street "1
				// Main St", postal code "12345" and the rest null give
				// "itemadrnullnull1MainStnullnull12345".
				newGroup = "itemadr" + (poBox + extendedAddress + street + locality + region + postalCode).replaceAll("[^a-zA-Z0-9]+", "");
			}

			structuredEntity = (StructuredTextEntity) VCard.createEntity(newGroup, "ADR", new String[] { poBox, extendedAddress, street, locality, region,
				postalCode, country });
			structuredEntity.setType(type);
			v.addProperty(structuredEntity);

			if (newLabel != null)
			{
				Log2.log("org.dmfs.vcardadapter.entity.VCardADREntity", "Committing label " + newLabel);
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
				// When no label is needed any more, the label property is dropped from the card,
				// and the field is cleared.
				if (labelEntity != null)
				{
					v.removeProperty(labelEntity);
					labelEntity = null;
				}
			}
		}

		changed = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return SyncPostal.class.isInstance(e);
	}


	@Override
	public String getPoBox()
	{
		return poBox;
	}


	@Override
	public void copyFrom(SyncEntity d)
	{
		// When called from the constructor, the isCompatible check there guarantees that this cast
		// holds.
		SyncPostal s = (SyncPostal) d;

		poBox = s.getPoBox();
		extendedAddress = s.getExtendedAddress();
		street = s.getStreet();
		locality = s.getLocality();
		region = s.getRegion();
		postalCode = s.getPostalCode();
		country = s.getCountry();
		type = s.getType();
		customLabel = s.getCustomLabel();
		changed = true;
	}


	@Override
	public String getExtendedAddress()
	{
		return extendedAddress;
	}


	@Override
	public boolean matches(SyncEntity e)
		throws Exception
	{
		// the sync id covers the address, type and label are compared here
		return matchesIdentifier(e)
			&& type == ((SyncPostal) e).getType()
			&& TextUtils.equals(customLabel, ((SyncPostal) e).getCustomLabel());
	}


	@Override
	public String getKey()
	{
		// The id joins the class name and all seven address parts with ":". Type and custom label
		// are not part of it, so matchesIdentifier ignores them.
		return CertificateCodec.join(":", new String[] {
			"org.dmfs.sync.entities.contacts.SyncPostal",
			poBox, extendedAddress, street, locality, region, postalCode, country } );
	}


	@Override
	public boolean matchesIdentifier(SyncEntity e) throws Exception
	{
		return isCompatible(e)
			&& getKey().equals(e.getKey());
	}


	@Override
	public String getStreet()
	{
		return street;
	}


	@Override
	public String getLocality()
	{
		return locality;
	}


	@Override
	public String getRegion()
	{
		return region;
	}


	@Override
	public String getPostalCode()
	{
		return postalCode;
	}


	@Override
	public String getCountry()
	{
		return country;
	}


	@Override
	public int getType()
	{
		return type;
	}


	@Override
	public String getCustomLabel()
	{
		return customLabel;
	}

}
