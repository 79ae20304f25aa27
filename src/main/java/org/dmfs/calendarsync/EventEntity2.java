/*
 * Represents one synced calendar event as a parent node whose children are EventEntity objects,
 * one per provider row of the event. Building from a cursor decodes the Base64 sync id into the
 * source URL, derives a sync state, and loads child rows at once only when that state is not 1;
 * otherwise loadEntities loads them on first use. Rows are loaded first by event id, then by the
 * encoded source, and each arrives through addFromCursor. prepareSync, storeState, setUid and
 * delete fan out to the children, and copyFrom marks the current children for removal and adds
 * copies of a remote entity's children.
 */
package org.dmfs.calendarsync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import compat.calendar.provider.CalendarContractCompat;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.ChildEntity;
import org.dmfs.sync.entities.calendar.TaskEntity;

/**
 * a node of a {@link SyncEntity} tree that represents one calendar event.
 */
public class EventEntity2 implements EventHandler, TaskEntity, SyncEndpoint
{

	private static final String LOG_TAG = "org.dmfs.calendar.CalendarEntity";

	private int state;

	private String title;

	private String sourceUrl;

	/**
	 * Every element is cast to EventEntity elsewhere; both places that add to this list add
	 * EventEntity objects.
	 */
	private ArrayList<ChildEntity> events = new ArrayList<ChildEntity>();

	private CalendarSource provider;

	/**
	 * Provider row id, -1 until loadFromCursor sets it; loadInstances does nothing while it is -1.
	 */
	private long eventId = -1;

	private boolean updated = false;

	/**
	 * Read only on API 14 and later; handed to children whose own value is empty.
	 */
	private String syncData2;
	/**
	 * Set by delete and cleared by the next prepareSync, which then finishes the children's
	 * removal.
	 */
	private boolean deleting = false;
	/**
	 * Each loaded flag takes the provider's return value, so a load that reports false is tried
	 * again on a later call while instancesLoaded is still false.
	 */
	private boolean instancesLoaded = false;
	private boolean syncIdRowsLoaded = false;
	/**
	 * The last child seen that is not an exception; cancelled instances become exception dates on
	 * it.
	 */
	private EventEntity primaryInstance = null;

	public EventEntity2(Cursor c, CalendarSource provider)
	{
		this.provider = provider;
		loadFromCursor(c);
		// state 1 means unchanged
		if (state != 1)
		{
			Log2.verbose(LOG_TAG, "loading event data for " + sourceUrl);
			loadInstances();
		}
	}

	/**
	 * The second query uses URL-safe, unwrapped Base64 of the source URL, the same form
	 * loadFromCursor decodes.
	 */
	private void loadInstances()
	{
		// load instance data
		if (!instancesLoaded && eventId != -1)
		{
			instancesLoaded = provider.loadEventById(eventId, this);
			if (!syncIdRowsLoaded && !TextUtils.isEmpty(sourceUrl))
			{
				syncIdRowsLoaded = provider.loadEventsBySyncId(Base64.encodeToString(sourceUrl.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP), this);
				// Needs a primary instance and an API level above 10; each child whose
				// getValidRecurrenceId is non-null is marked for removal with sync state none and
				// its time is added to the primary instance as an exception date.
				if (primaryInstance != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					// remove children for cancelled instances
					for (ChildEntity candidate : events)
					{
						if (candidate instanceof EventEntity)
						{
							final Time cancelled = ((EventEntity) candidate).getValidRecurrenceId();
							if (cancelled != null)
							{
								final EventEntity e = (EventEntity) candidate;
								// A failure on one candidate is printed and the loop goes on with
								// the rest.
								try
								{
									Log2.info(LOG_TAG, "removing cancelled instance " + candidate.getKey());
									e.markForRemoval();
									e.markSyncStateNone();
									primaryInstance.addExceptionDate(cancelled);
								}
								catch (Exception e2)
								{
									e2.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a local copy of a remote TaskEntity in state 6; any other type is rejected before any
	 * field is set.
	 */
	public EventEntity2(SyncEntity a, CalendarSource provider) throws Exception
	{
		if (!isCompatible(a))
		{
			throw new IOException("incompatible syncClass");
		}
		state = 6;
		this.sourceUrl = a.getKey();
		this.title = a.getIdentifier();
		this.provider = provider;
		copyFrom(a);
	}

	@Override
	public String getIdentifier()
	{
		return title;
	}

	@Override
	public String getHashFor(String targetAuthority)
	{
		return title;
	}

	/**
	 * A child whose sync_data2 is empty inherits the parent's value before being stored.
	 */
	@Override
	public void addFromCursor(Cursor c)
	{
		EventEntity e = new EventEntity(c, provider);
		if (TextUtils.isEmpty(e.getSyncData2()) && !TextUtils.isEmpty(syncData2))
		{
			e.setSyncData2(syncData2);
		}
		if (!e.isException())
		{
			primaryInstance = e;
		}
		events.add(e);
	}

	/**
	 * Acts only when the identifier differs from the current title; then the new source and
	 * identifier are stored and pushed to every child.
	 */
	@Override
	public void storeState(String id2, String identifier) throws IOException
	{
		if (!TextUtils.equals(title, identifier))
		{
			title = identifier;
			this.sourceUrl = id2;
			for (SyncEntity e : events)
			{
				((EventEntity) e).storeState(id2, identifier);
			}
		}
	}

	@Override
	public void applyChanges(List<SyncEntity> differingStates)
	{
	}

	@Override
	public boolean supportsMode(int mode)
	{
		// True only when mode has no bits other than 2, so 0 and 2 pass while 1 and 3 fail.
		return (mode & 2) == mode;
	}

	protected boolean isCompatible(SyncEntity b)
	{
		return b instanceof TaskEntity;
	}

	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		// After delete, the children's results are ignored and true is returned so the removal is
		// carried out.
		if (deleting)
		{
			// finish removal, child entities are already marked as deleted
			for (ChildEntity e : events)
			{
				((EventEntity) e).prepareSync(cancellation);
			}
			updated = false;
			deleting = false;
			return true;
		}
		// let child entities report their changes
		boolean changed = false;
		for (ChildEntity e : events)
		{
			// |= rather than || so every child is prepared even after one has reported a change.
			changed |= ((EventEntity) e).prepareSync(cancellation);
		}
		return changed;
	}

	public void delete()
	{
		// mark all child entities for removal
		deleting = true;
		// loadEntities loads the children first if needed, so rows not yet loaded are marked too.
		for (SyncEntity e : loadEntities())
		{
			((EventEntity) e).markForRemoval();
		}
		Log2.verbose(LOG_TAG, "removing event " + sourceUrl);
	}

	@Override
	public void loadFromCursor(Cursor c)
	{
		// id of the event
		eventId = c.getLong(c.getColumnIndex("_id"));

		// The source comes from _sync_id, or failing that from the SYNC_ID column; a value from
		// the second column sets sourceFromException, which keeps a deleted row out of state 4.
		boolean sourceFromException = false;
		String id = c.getString(c.getColumnIndex("_sync_id"));
		if (TextUtils.isEmpty(id))
		{
			id = c.getString(c.getColumnIndex(CalendarContractCompat.Events.SYNC_ID));
			sourceFromException = !TextUtils.isEmpty(id);
			if (sourceFromException)
			{
				Log2.verbose(LOG_TAG, "loading source from exception");
			}
		}

		if (!TextUtils.isEmpty(id))
		{
			try
			{
				// A decoded value not starting with http, or a decode failure, clears the source,
				// so unless the row is deleted it is classed as new.
				sourceUrl = new String(Base64.decode(id, Base64.URL_SAFE | Base64.NO_WRAP));
				if (!sourceUrl.startsWith("http"))
				{
					Log2.warn(LOG_TAG, "illegal source '"
							+ sourceUrl + "' in calendar " + c.getLong(c.getColumnIndex("calendar_id")) + " - assuming new event");
					sourceUrl = null;
				}
			}
			catch (Exception e)
			{
				Log2.warn(LOG_TAG, "illegal base-64 '"
						+ id + "' in calendar " + c.getLong(c.getColumnIndex("calendar_id")) + " - assuming new event");
				sourceUrl = null;
			}
		}

		// title of the event
		title = c.getString(c.getColumnIndex(CalendarContractCompat.Events.SYNC_DATA));

		boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;
		// Dirty only counts for rows that are not deleted.
		boolean locallyChanged = c.getInt(c.getColumnIndex(CalendarContractCompat.Events.DIRTY)) != 0 && !deleted;

		// For example a row with deleted 0, dirty 1 and a valid source gets state 3; with dirty 0
		// it still gets 3 if the provider reports its encoded id as deleted, and 1 otherwise.
		if (deleted && !sourceFromException)
		{
			// deleted
			state = 4;
		}
		else if (TextUtils.isEmpty(sourceUrl))
		{
			// new
			state = 2;
		}
		else if (locallyChanged || provider.isEventDeleted(id))
		{
			// modified
			state = 3;
		}
		else
		{
			// unchanged
			state = 1;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			syncData2 = c.getString(c.getColumnIndex("sync_data2"));
		}
	}

	/**
	 * Only loaded children receive the value; the parent's own syncData2 field is left as it was.
	 */
	@Override
	public void setUid(String syncData2)
	{
		for (ChildEntity child : events)
		{
			((EventEntity) child).setSyncData2(syncData2);
		}
	}

	@Override
	public void copyFrom(SyncEntity b) throws Exception
	{
		if (b instanceof TaskEntity)
		{
			TaskEntity ee = (TaskEntity) b;
			// Old children are only marked, so their rows are deleted and the copies written when
			// the sync is carried out.
			for (SyncEntity e : events)
			{
				((EventEntity) e).markForRemoval();
			}
			for (SyncEntity e : ee.getEntities())
			{
				insertEntity(e);
			}

			this.sourceUrl = ee.getKey();
			this.title = ee.getIdentifier();
			updated = true;
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}

	@Override
	public boolean hasFeature(int feature)
	{
		// True only for values built from bits 1 and 8: 9 passes, 2 fails.
		return (feature & 9) == feature;
	}

	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		// Only an event in state 1 can match; it also needs the same key and a title equal to the
		// other's identifier.
		return state == 1 && matchesIdentifier(other) && TextUtils.equals(title, ((ChildEntity) other).getIdentifier());
	}

	@Override
	public SyncEntity[] loadEntities()
	{
		if (!instancesLoaded)
		{
			loadInstances();
		}
		return events.toArray(new EventEntity[events.size()]);
	}

	@Override
	public String getKey()
	{
		return sourceUrl;
	}

	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return isCompatible(other) && TextUtils.equals(getKey(), other.getKey());
	}

	@Override
	public int getSyncState()
	{
		return state;
	}

	@Override
	public SyncEntity insertEntity(SyncEntity remote) throws Exception
	{
		// Values that are not ChildEntity are ignored and yield null.
		if (remote instanceof ChildEntity)
		{
			EventEntity e = new EventEntity(remote, provider);
			events.add(e);
			return e;
		}
		return null;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity other) throws Exception
	{
		// Searches only the children already loaded; it does not trigger loading.
		for (SyncEntity e : events)
		{
			if (e.matchesIdentifier(other))
			{
				return e;
			}
		}
		return null;
	}

	@Override
	public boolean markSynced()
	{
		return false;
	}

	@Override
	public String getDescription()
	{
		return sourceUrl;
	}

	@Override
	public void removeEntity(SyncEntity entity)
	{
		// The child stays in the list and is only marked; entities that are not children are
		// ignored.
		if (events.contains(entity))
		{
			((EventEntity) entity).markForRemoval();
		}
	}

	@Override
	public Set<SyncEntity> getEntities()
	{
		// A new set is built, so changing it leaves the children list untouched.
		return new HashSet<SyncEntity>(events);
	}

}
