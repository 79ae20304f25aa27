/*
 * Binds the event entity to anniversary rows: a cursor row must be an event of type
 * TYPE_ANNIVERSARY, and the SyncAnniversary interface supplies both the compatibility check and
 * the key.
 */
package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;

import org.dmfs.sync.entities.contacts.SyncAnniversary;

import java.util.Date;

/**
 * The anniversary of a contact: an event row of type TYPE_ANNIVERSARY.
 */
public class ContactEventEntity extends AbstractContactEventEntity implements SyncAnniversary
{
	public ContactEventEntity(Cursor cursor) throws Exception
	{
		super(cursor);
	}


	public ContactEventEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	int eventType()
	{
		return Event.TYPE_ANNIVERSARY;
	}


	@Override
	Class<?> kind()
	{
		return SyncAnniversary.class;
	}


	@Override
	Date dateOf(org.dmfs.sync.entities.SyncEntity info)
	{
		// matches calls this only after isCompatible accepted info, so the cast holds there.
		return ((SyncAnniversary) info).getDate();
	}
}
