package org.dmfs.calendarsync;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.log.Log2;
import org.dmfs.sync.entities.SyncEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AttachmentBase implements SyncEntity
{

	/**
	 * 5 for a new instance, 6 when copied from a remote entity, and 1, 2 or 3 when read from a
	 * cursor.
	 */
	private int syncState = 5;

	protected long rowId = -1;

	protected Map<String, String> values;

	protected boolean pendingRemoval = false;
	protected boolean pendingUpdate = false;

	/**
	 * The row's name must equal getTypeName() and its value must be a JSON object, otherwise
	 * IllegalArgumentException is thrown.
	 */
	protected AttachmentBase(Cursor c)
	{
		rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));

		if (!TextUtils.equals(c.getString(c.getColumnIndex("name")), getTypeName()))
		{
			throw new IllegalArgumentException("invalid property type " + c.getString(c.getColumnIndex("name")) + " for " + getClass().getCanonicalName());
		}
		try
		{
			values = JsonUtils.toMap(new JSONObject(c.getString(c.getColumnIndex("value"))));
			// "_s" holds the source, "_m" flags a modification
			syncState = values.containsKey("_s") ? (values.containsKey("_m") ? 3 : 1) : 2;
			values.remove("_m");
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("invalid extended property " + c.getString(c.getColumnIndex("name")), e);
		}
	}

	protected AttachmentBase()
	{
		values = new HashMap<String, String>(8);
		syncState = 5;
	}

	/**
	 * rowId stays -1, so the first saveTo inserts a new row.
	 */
	public AttachmentBase(SyncEntity alarm)
	{
		if (!isSameType(alarm))
		{
			throw new IllegalArgumentException("invalid entity type " + alarm);
		}
		copyFrom(alarm);
		syncState = 6;
	}

	@Override
	public String getIdentifier()
	{
		// no top-level identifier
		return null;
	}

	@Override
	public String getHashFor(String targetAuthority)
	{
		// no top level guid
		return null;
	}

	@Override
	public boolean supportsMode(int mode)
	{
		return false;
	}

	@Override
	public boolean markSynced()
	{
		return false;
	}

	/**
	 * Write to the content provider.
	 *
	 * @param writer
	 */
	public void saveTo(EventWriter writer)
	{
		if (pendingRemoval && rowId >= 0)
		{
			Log2.verbose("ExtendedAttribute", "removing ext attr " + getTypeName());
			// we need to remove that entity
			writer.deleteProperty(rowId);
			pendingRemoval = false;
		}
		else if (rowId == -1 && !pendingRemoval)
		{
			// we need to insert a new record
			Log2.verbose("ExtendedAttribute", "storing ext attr " + getTypeName());
			writer.addProperty(getTypeName(), new JSONObject(values).toString());
			rowId = -2; // insert entry first and update properties once its id is available
			// A rowId of -2 falls into the transient branch below, so later calls do nothing until
			// a real id is set.
			return;
		}
		else if (pendingUpdate && rowId >= 0)
		{
			// we need to update the record
			Log2.verbose("ExtendedAttribute", "updating ext attr " + getTypeName());
			values.remove("_m");
			writer.updateProperty(rowId, getTypeName(), new JSONObject(values).toString());
		}
		else
		{
			// we are in a transient state, nothing to do
			return;
		}
		// default exit
		pendingUpdate = false;
	}

	/**
	 * Return the exact name of the extended property.
	 *
	 * @return
	 */
	public abstract String getTypeName();

	public boolean isSameType(SyncEntity e)
	{
		return e instanceof AttachmentBase && TextUtils.equals(getTypeName(), ((AttachmentBase) e).getTypeName());
	}

	@Override
	public void copyFrom(SyncEntity e)
	{
		if (isSameType(e))
		{
			// The map is copied, so later edits to either entity stay separate.
			values = new HashMap<String, String>(((AttachmentBase) e).values);
		}
	}

	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		// The cast relies on matchesIdentifier checking the type first.
		return matchesIdentifier(other) && values.equals(((AttachmentBase) other).values);
	}

	@Override
	public String getKey()
	{
		return values.get("_s");
	}

	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return isSameType(other) && TextUtils.equals(getKey(), other.getKey());
	}

	@Override
	public int getSyncState()
	{
		return syncState;
	}

	/**
	 * Remove this object from the content provider.
	 */
	public void markForRemoval()
	{
		pendingRemoval = true;
	}

	/**
	 * Unknown names return null. Each constructor checks the name again.
	 */
	public static AttachmentBase fromCursor(Cursor c)
	{
		String name = c.getString(c.getColumnIndex("name"));

		if ("ManagedAttachment".equals(name))
		{
			return new ManagedAttachment(c);
		}
		else if ("InlineAttachment".equals(name))
		{
			return new InlineAttachment(c);
		}
		else if ("LinkedAttachment".equals(name))
		{
			return new LinkedAttachment(c);
		}

		return null;
	}

}
