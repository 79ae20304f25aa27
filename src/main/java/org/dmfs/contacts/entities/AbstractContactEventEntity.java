package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import org.dmfs.contacts.ContactsManager;
import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of a contact: an event row of one type, its start date in the format of {@link ContactsManager#dateFormat}. A contact has at most one of each
 * type, so the key is fixed.
 */
public abstract class AbstractContactEventEntity extends SyncEntity
{
	private Date date;


	AbstractContactEventEntity(Cursor cursor) throws Exception
	{
		if (!Event.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)))
			|| cursor.getInt(cursor.getColumnIndex(Event.TYPE)) != eventType())
			throw new IOException("not an event of type " + eventType());

		contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		date = dateFormat().parse(cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
	}


	AbstractContactEventEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Returns the {@link Event#TYPE} of the rows of this entity.
	 */
	abstract int eventType();


	/**
	 * Returns the sync-model interface of this entity, whose name is also its key.
	 */
	abstract Class<?> kind();


	/**
	 * Returns the date of a compatible entity.
	 */
	abstract Date dateOf(org.dmfs.sync.entities.SyncEntity info);


	/**
	 * The dates are days, kept at midnight UTC like the vCard side keeps them.
	 */
	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat(ContactsManager.dateFormat == null ? "yyyy-MM-dd" : ContactsManager.dateFormat, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}


	@Override
	public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
	{
		if (!dirty && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			rawContactEditor.deleteData(contactId);
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			if (contactId == -1)
			{
				builder = rawContactEditor.newDataBuilder();
			}
			else if (contactId == -2)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = rawContactEditor.newUpdateBuilder(contactId);
			}
			builder.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			builder.withValue(Event.TYPE, eventType());
			builder.withValue(Event.START_DATE, dateFormat().format(date));
			rawContactEditor.applyBuilder(builder);
		}
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
	{
		return kind().isInstance(info);
	}


	@Override
	public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
	{
		date = dateOf(entity);
		dirty = true;
	}


	@Override
	public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
	{
		return matchesIdentifier(info) && date != null && date.equals(dateOf(info));
	}


	@Override
	public String getKey()
	{
		return kind().getName();
	}


	@Override
	public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
	{
		return isCompatible(info) && getKey().equals(info.getKey());
	}


	public Date getDate()
	{
		return date;
	}
}
