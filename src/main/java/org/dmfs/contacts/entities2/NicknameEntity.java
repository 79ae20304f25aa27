/*
 * Maps a contact's nickname between the NICKNAME property of a vCard and a SyncNickname. The
 * nickname text is part of the key, so a changed nickname is a different identity, and matches
 * needs no further comparison. copyFrom marks the entity changed. applyToCard then replaces the
 * tracked property, or only removes it once deleted is set.
 */
package org.dmfs.contacts.entities2;

import java.io.IOException;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNickname;
import org.dmfs.values.ValueException;

public class NicknameEntity extends VCardEntity implements SyncNickname
{
	private String nickname;
	/**
	 * Property read from or last written to the card; applyToCard removes it before adding a new
	 * one and clears it after a delete.
	 */
	private TextEntity entity = null;
	
	public NicknameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public NicknameEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("NICKNAME".equals(entry.getName()))
		{
			TextEntity te = (TextEntity) entry;
			nickname = te.getText();
		}
		else
		{
			throw new IOException("can not load contact");
		}
		entity = (TextEntity) entry;
	}

	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncNickname.class.isInstance(entity);
	}
	
	@Override
	public String getKey()
	{
		// For the nickname "Bob" the key is "org.dmfs.sync.entities.contacts.SyncNickname:Bob"; a
		// null nickname is concatenated as the text "null".
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + nickname;
	}
	
	@Override
	public String getNickname()
	{
		return nickname;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		SyncNickname sn = (SyncNickname) entry;
		nickname = sn.getNickname();
		// changed is set even when the copied value equals the current one, so the next
		// applyToCard rewrites the property.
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
			// deleted is checked before changed, so a delete after copyFrom removes the property
			// without adding a new one.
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
			// A null nickname leaves the card without a NICKNAME property once the old one is
			// removed.
			if (nickname != null)
			{
				entity = (TextEntity) VCard.createEntity("", "NICKNAME", nickname);
				card.addProperty(entity);
			}
		}
		changed = false;
		return true;
	}

	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		return matchesIdentifier(entry);
	}

	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
}
