/*
 * Maps the ORG property of a contact, keeping its first two components, to a SyncOrganization and
 * back. copyFrom takes the company and department from the other side and marks the entity
 * changed. applyToCard then swaps the tracked ORG property for a new one, or removes it when
 * deleted is set. With a constant key every organization pairs with every other, and only matches
 * tells them apart.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncOrganization;
import org.dmfs.values.ValueException;

/**
 * The ORG property, holding the organization name and the department. Its identity is constant, so
 * matches decides by comparing both values.
 */
public class OrganizationEntity extends VCardEntity implements SyncOrganization
{
	private String organizationName;
	private String department;
	/**
	 * Property read from or last written to the card; the next applyToCard removes it before
	 * writing a replacement.
	 */
	private StructuredTextEntity entity = null;
	
	public OrganizationEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public OrganizationEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("ORG".equals(entry.getName()))
		{
			StructuredTextEntity ste = (StructuredTextEntity) entry;
			// Only the first two components are kept, so rewriting the property drops any further
			// ones.
			organizationName = ste.getComponent(0);
			department = ste.getComponent(1);
		}
		else
		{
			throw new IOException("can not load contact");
		}
		entity = (StructuredTextEntity) entry;
	}
	
	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncOrganization.class.isInstance(entity);
	}
	
	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.contacts.SyncOrganization";
	}
	
	@Override
	public String getCompany()
	{
		return organizationName;
	}
	
	@Override
	public String getDepartment()
	{
		return department;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		SyncOrganization org = (SyncOrganization) entry;
		organizationName = org.getCompany();
		department = org.getDepartment();
		changed = true;
	}
	
	@Override
	public boolean applyToCard(VCard card) throws EntityNotFoundException
	{
		if (!changed && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			// deleted is checked first, so a delete overrides a pending change.
			card.removeProperty(entity);
			deleted = false;
			changed = false;
			entity = null;
			return true;
		}
		if (changed)
		{
			if (entity != null)
			{
				card.removeProperty(entity);
			}
			// Unlike the single-text entities, ORG is written even when both values are null.
			entity = (StructuredTextEntity) VCard.createEntity("", "ORG", new String[] {organizationName, department});
			card.addProperty(entity);
		}
		changed = false;
		return true;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// The same company with another department makes matches false while matchesIdentifier
		// stays true.
		return matchesIdentifier(entry) && TextUtils.equals(organizationName, ((SyncOrganization) entry).getCompany())
				&& TextUtils.equals(department, ((SyncOrganization) entry).getDepartment());
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
	
}
