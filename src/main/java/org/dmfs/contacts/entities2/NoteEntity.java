/*
 * Maps the NOTE text of a contact between a vCard and a SyncNote. Sync code pairs entities by
 * matchesIdentifier and copies the other side's text with copyFrom. It then calls applyToCard,
 * which either removes the tracked NOTE and adds one with the new text, or only removes it once
 * deleted is set. applyToCard returns false when there is nothing to write.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNote;
import org.dmfs.values.ValueException;

/**
 * The NOTE property. Its identity is constant, so notes match one to one, and matches
 * compares their text.
 */
public class NoteEntity extends VCardEntity implements SyncNote
{
	private String note;
	/**
	 * Property read from or last written to the card; cleared after a delete, so a later update
	 * adds without removing.
	 */
	private TextEntity entity = null;
	
	public NoteEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public NoteEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("NOTE".equals(entry.getName()))
		{
			TextEntity te = (TextEntity) entry;
			note = te.getText();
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
		return SyncNote.class.isInstance(entity);
	}
	
	@Override
	public String getKey()
	{
		return "org.dmfs.sync.entities.contacts.SyncNote";
	}
	
	@Override
	public String getText()
	{
		return note;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		note = ((SyncNote) entry).getText();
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
			// deleted takes precedence over changed: the property is dropped and both flags are
			// reset.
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
			// A null note removes NOTE without adding a replacement.
			if (note != null)
			{
				entity = (TextEntity) VCard.createEntity("", "NOTE", note);
				card.addProperty(entity);
			}
		}
		// Clearing changed makes the next call return false until copyFrom or a delete sets a flag
		// again.
		changed = false;
		return true;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// TextUtils.equals counts two null texts as equal, so two entities without text match.
		return matchesIdentifier(entry) && TextUtils.equals(note, ((SyncNote) entry).getText());
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
	
}
