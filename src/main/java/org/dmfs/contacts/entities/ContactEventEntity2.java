/*
 * Binds the event entity to birthday rows: a cursor row must be an event of type TYPE_BIRTHDAY,
 * and the SyncBirthday interface supplies both the compatibility check and the key.
 */
package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;

import org.dmfs.sync.entities.contacts.SyncBirthday;

import java.util.Date;

/**
 * The birthday of a contact: an event row of type TYPE_BIRTHDAY.
 */
public class ContactEventEntity2 extends AbstractContactEventEntity implements SyncBirthday
{
	public ContactEventEntity2(Cursor cursor) throws Exception
	{
		super(cursor);
	}


	public ContactEventEntity2(org.dmfs.sync.entities.SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	int eventType()
	{
		return Event.TYPE_BIRTHDAY;
	}


	@Override
	Class<?> kind()
	{
		return SyncBirthday.class;
	}


	@Override
	Date dateOf(org.dmfs.sync.entities.SyncEntity info)
	{
		// matches calls this only after isCompatible accepted info, so the cast holds there.
		return ((SyncBirthday) info).getDate();
	}
}
