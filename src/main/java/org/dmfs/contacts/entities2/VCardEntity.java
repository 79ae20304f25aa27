package org.dmfs.contacts.entities2;

import java.io.IOException;

import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.values.ValueException;

/**
 * An entity in a vCard.
 */
public abstract class VCardEntity implements SyncEntity
{
	/**
	 * The sync type of this entity.
	 */
	protected int syncType = 5;

	/**
	 * Whether this entity was changed.
	 */
	protected boolean changed = false;

	/**
	 * Whether this entity was deleted.
	 */
	protected boolean deleted = false;


	@Override
	public int getSyncState()
	{
		return syncType;
	}


	protected VCardEntity()
	{
	}


	/**
	 * Compatibility is checked before copyFrom, so copyFrom implementations can cast their
	 * argument without checking it again.
	 */
	protected VCardEntity(SyncEntity e) throws Exception
	{
		if (!isCompatible(e))
		{
			throw new IOException("incompatible syncClass");
		}

		syncType = 6;

		// copyFrom runs inside this constructor, before subclass field initializers. A subclass
		// field set in copyFrom must have no initializer, or the initializer overwrites it
		// afterwards.
		copyFrom(e);
	}


	/**
	 * Returns <code>true</code> if this entity was neither changed nor deleted.
	 */
	@Override
	public boolean markSynced()
	{
		return !changed && !deleted;
	}


	/**
	 * Mark this entity as deleted.
	 */
	public void markDeleted()
	{
		// Both flags are set; the deleted branch of applyToCard clears both again.
		deleted = true;
		changed = true;
	}


	/**
	 * Returns <code>true</code> if the given entity is compatible to this entity.
	 */
	protected abstract boolean isCompatible(SyncEntity e);


	/**
	 * Applies any changes made to this entity to the given card.
	 * 
	 * @param v
	 *            The card to apply the changes to.
	 * @return <code>true</code> when the card was changed; <code>false</code> otherwise.
	 * @throws EntityNotFoundException
	 */
	public abstract boolean applyToCard(VCard v) throws EntityNotFoundException, ParameterException;


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public String getHashFor(String s)
	{
		return null;
	}


	/**
	 * Loads a label for this entity. A label is used for custom types.
	 * 
	 * @param l
	 *            An entity containing the label.
	 * @throws PropertyException
	 * @throws ValueException
	 */
	public void loadLabel(TextEntity l) throws PropertyException, ValueException
	{
	}


	@Override
	public boolean supportsMode(int f)
	{
		// (f & 0) == f holds only for f == 0, so no nonzero flag is ever reported.
		return (f & 0) == f;
	}
}
