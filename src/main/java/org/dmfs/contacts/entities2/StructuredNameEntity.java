/*
 * Maps a contact's structured name between the vCard N property and a SyncStructuredName. Reading
 * splits the N components into five fields. applyToCard writes them back in the same component
 * order, so a name read and written again keeps its parts in place. copyFrom marks the entity
 * changed, and the next applyToCard replaces the whole N property. When deleted is set,
 * applyToCard only removes it.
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
import org.dmfs.sync.entities.contacts.SyncStructuredName;
import org.dmfs.values.ValueException;

/**
 * The N property of a card. Its identity is a fixed string, so any two structured names match, and
 * matches decides by comparing all five components.
 */
public class StructuredNameEntity extends VCardEntity implements SyncStructuredName
{
	private String giveName;
	private String familyName;
	private String middleName;
	private String suffix;
	private String prefix;
	/**
	 * Property read from or last written to the card; applyToCard removes it before adding the
	 * rebuilt N property.
	 */
	private StructuredTextEntity entity = null;
	
	
	public StructuredNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public StructuredNameEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("N".equals(entry.getName()))
		{
			StructuredTextEntity nentry = (StructuredTextEntity) entry;
			// Component 0 goes to familyName and 1 to giveName, the same positions applyToCard
			// writes them to, so reading and writing round-trip.
			giveName = nentry.getComponent(1);
			familyName = nentry.getComponent(0);
			middleName = nentry.getComponent(2);
			suffix = nentry.getComponent(4);
			prefix = nentry.getComponent(3);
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
		return SyncStructuredName.class.isInstance(entity);
	}
	
	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.SyncStructuredName";
	}
	
	@Override
	public String getGivenName()
	{
		return giveName;
	}
	
	@Override
	public String getFamilyName()
	{
		return familyName;
	}
	
	@Override
	public String getMiddleName()
	{
		return middleName;
	}
	
	@Override
	public String getSuffix()
	{
		return suffix;
	}
	
	@Override
	public String getPrefix()
	{
		return prefix;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		SyncStructuredName name = (SyncStructuredName) entry;
		giveName = name.getGivenName();
		familyName = name.getFamilyName();
		middleName = name.getMiddleName();
		suffix = name.getSuffix();
		prefix = name.getPrefix();
		// A single differing part is enough to rewrite the whole N property on the next
		// applyToCard.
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
			// deleted is checked before changed, so a delete after copyFrom removes N without
			// adding a new one.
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
			// component order of N: family; given; middle; prefix; suffix
			entity = (StructuredTextEntity) VCard.createEntity("", "N", new String[] {familyName, giveName, middleName, prefix, suffix});
			card.addProperty(entity);
		}
		changed = false;
		return true;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// A difference in any one part, for example the suffix, makes matches false while
		// matchesIdentifier stays true.
		return matchesIdentifier(entry) && TextUtils.equals(giveName, ((SyncStructuredName) entry).getGivenName())
				&& TextUtils.equals(familyName, ((SyncStructuredName) entry).getFamilyName())
				&& TextUtils.equals(middleName, ((SyncStructuredName) entry).getMiddleName())
				&& TextUtils.equals(suffix, ((SyncStructuredName) entry).getSuffix())
				&& TextUtils.equals(prefix, ((SyncStructuredName) entry).getPrefix());
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
	
}
