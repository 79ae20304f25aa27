/*
 * Wraps one task row as a sync entity. addFromCursor reads the row's ids, flags and columns into a
 * list of typed value wrappers, or copyFrom fills that list from another SyncTask's entities. The
 * sync framework then compares and edits those wrappers through findCounterpart, insertEntity and
 * removeEntity. prepareSync reads every wrapper back into column values, clearing their change
 * flags, and inserts, updates or deletes the row through TaskStore and a Task2 editor. storeState
 * writes a new sync id and version back, and recurrence instances are keyed by the original task's
 * sync id plus the recurrence time in milliseconds.
 */
package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import tasks.provider.contract.Columns;
import compat.calendar.common.Duration;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TimeZoneMapper;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncBoolValue;
import org.dmfs.sync.entities.calendar.SyncIntValue;
import org.dmfs.sync.entities.calendar.SyncTask;
import org.dmfs.sync.entities.calendar.SyncTextValue;
import org.dmfs.sync.entities.calendar.SyncTimeListValue;
import org.dmfs.sync.entities.calendar.SyncTimeValue;
import org.dmfs.calendarsync.BooleanEntity;
import org.dmfs.calendarsync.TimeEntity;
import org.dmfs.calendarsync.TimeListEntity;
import org.dmfs.calendarsync.VersionedText;
import org.dmfs.calendarsync.VersionedValue;

/**
 * Instances of this class wrap a single entry from the task database.
 */
public class Task implements SyncTask, SyncEndpoint, CursorCallback
{
	/**
	 * Value wrappers for every loaded or copied field. prepareSync reads them all back, so a field
	 * with no wrapper here is written as null or its default.
	 */
	private final ArrayList<SyncEntity> entities = new ArrayList<SyncEntity>();
	private TaskStore taskStore;
	/**
	 * -1 means no row exists yet. prepareSync then inserts instead of updating, and storeState
	 * skips the database write.
	 */
	private long taskId = -1;
	/**
	 * Set from the row's flags in addFromCursor (4 when deleted, 2 with no sync id, 3 when dirty,
	 * 1 otherwise), or to 6 for a task built from a remote entity. matches only succeeds at 1.
	 */
	private int syncState;
	/**
	 * Sync id of the original task when this row is a recurrence instance. When set, it replaces
	 * syncId and forms the prefix of the key.
	 */
	private String originalSyncId;
	private String syncId;
	private String syncVersion;
	/**
	 * Set when any wrapper reported a change, or by copyFrom. prepareSync clears it once the row
	 * has been written.
	 */
	private boolean changed = false;
	private boolean removed = false;
	private boolean loaded = false;
	private boolean pendingChange = false;
	/**
	 * The whole pinned column as loaded. Only bit 0 is exposed as the x-pinned flag, and
	 * prepareSync writes the other bits back unchanged.
	 */
	private int pinnedFlags = 0;
	/**
	 * Original start time of this instance. getKey, getDescription and prepareSync read it
	 * whenever isException is true.
	 */
	private Time recurrenceId = null;
	private boolean isInstance = false;


	/**
	 * Loads the identity, the sync state and every field wrapper from the cursor's current row, so
	 * the cursor must already be positioned on that row.
	 */
	public Task(Cursor cursor, TaskStore taskStore)
	{
		this.taskStore = taskStore;
		addFromCursor(cursor);
		Log2.debug("org.dmfs.tasks.Task", "load task data from cursor: " + syncId);
	}


	/**
	 * Builds a task that has no row yet. taskId stays -1 and copyFrom sets changed, so the first
	 * prepareSync inserts a new row.
	 */
	public Task(SyncEntity entity, TaskStore taskStore) throws Exception
	{
		// Only SyncTask entities are accepted. The state is set before copyFrom, which also
		// overwrites syncId and syncVersion.
		if (!isCompatible(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		syncState = 6;
		syncId = entity.getKey();
		syncVersion = entity.getIdentifier();
		this.taskStore = taskStore;
		copyFrom(entity);
		Log2.debug("org.dmfs.tasks.Task", "load taskdata from entity: " + syncId);
	}


	@Override
	public String getIdentifier()
	{
		return syncVersion;
	}


	/**
	 * The method argument is ignored; every hash is the sync version.
	 */
	@Override
	public String getHashFor(String method)
	{
		return syncVersion;
	}


	/**
	 * Order matters here: syncId and isInstance must be set before onCursorDone, which checks
	 * isException to decide whether to read the recurrence id.
	 */
	@Override
	public void addFromCursor(Cursor entryCursor)
	{
		this.taskId = entryCursor.getLong(entryCursor.getColumnIndex("_id"));
		this.syncId = entryCursor.getString(entryCursor.getColumnIndex("_sync_id"));
		this.syncVersion = entryCursor.getString(entryCursor.getColumnIndex("sync_version"));
		boolean deleted = entryCursor.getInt(entryCursor.getColumnIndex("_deleted")) != 0;
		// A deleted row is never also treated as dirty, so deletion takes priority in the state
		// choice below.
		boolean dirty = entryCursor.getInt(entryCursor.getColumnIndex("_dirty")) != 0 && !deleted;
		originalSyncId = entryCursor.getString(entryCursor.getColumnIndex("original_instance_sync_id"));
		// an instance uses the sync id of its original task
		if(!TextUtils.isEmpty(originalSyncId))
		{
			syncId = originalSyncId;
		}
		// A row counts as an instance if it has either an original sync id or a non-null original
		// row id, even when that original has no sync id yet.
		isInstance = !TextUtils.isEmpty(originalSyncId)
				|| !entryCursor.isNull(entryCursor.getColumnIndex("original_instance_id"));

		// The first matching case wins: deleted gives 4, no sync id gives 2, dirty gives 3,
		// otherwise 1. An instance has already taken its original's id, so it gets 2 only if that
		// id is empty too.
		if (deleted)
		{
			syncState = 4;
		}
		else if (TextUtils.isEmpty(syncId))
		{
			syncState = 2;
		}
		else if (dirty)
		{
			syncState = 3;
		}
		else
		{
			syncState = 1;
		}

		onCursorDone(entryCursor);
		loaded = true;

		Log2.debug("org.dmfs.tasks.Task", "load task " + taskId + ": " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + syncState);
	}


	public void addIntValue(String propertyName, int value)
	{
		entities.add(new VersionedValue(propertyName, value));
	}


	public void addTimeValue(String propertyName, Time time)
	{
		entities.add(new TimeEntity(propertyName, time));
	}


	/**
	 * Runs only when the version differs. For example, the same version with a new id leaves both
	 * fields and the row untouched. A task without a row (taskId -1) only has its fields updated
	 * in memory.
	 */
	@Override
	public void storeState(String syncId, String version) throws IOException
	{
		if (!TextUtils.equals(syncVersion, version))
		{
			this.syncVersion = version;
			this.syncId = syncId;
			if (taskId != -1)
			{
				Task2 updater = taskStore.getTaskById(taskId);
				updater.update(this.syncId, this.syncVersion, isException());
				updater.commit();
			}
		}
	}


	public void addTimeListValue(String fieldName, List<Time> times)
	{
		entities.add(new TimeListEntity(fieldName, times));
	}


	public void addFlagValue(String fieldName, boolean flag)
	{
		entities.add(new BooleanEntity(fieldName, flag));
	}


	@Override
	public void applyChanges(List<SyncEntity> operations)
	{
		// do nothing

	}


	/**
	 * True only when flag has no bit other than 2. So 2 and 0 pass, while 3 gives 3 & 2 = 2, which
	 * is not 3, and fails.
	 */
	@Override
	public boolean supportsMode(int flag)
	{
		return (flag & 2) == flag;
	}


	/**
	 * Used by the entity constructor and matchesIdentifier; copyFrom does its own instanceof
	 * check.
	 */
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncTask;
	}


	/**
	 * Returns true when it deleted or wrote the row, and false when no wrapper reported a change.
	 * Reading each wrapper clears its change flag, so a second call without new edits returns
	 * false.
	 */
	@Override
	public boolean prepareSync(Cancellation cancellation) throws IOException
	{
		Log2.debug("org.dmfs.tasks.Task", "committing " + syncId);
		// A removed task is deleted without reading its fields. taskId is reset to -1, so any
		// later write would insert a new row.
		if (removed)
		{
			Task2 editor = taskStore.getTaskById(taskId);
			editor.delete();
			editor.commit();
			changed = false;
			removed = false;
			taskId = -1;
			return true;
		}
		else
		{
			// Defaults used when no wrapper supplies the field: privacy from the provider
			// contract, priority and status 0, and everything else null or false.
			Integer privacy = Columns.Privacy.DEFAULT;
			String title = null;
			Time taskStart = null;
			Time due = null;
			String duration = null;
			String rrule = null;
			String android_rdate = null;
			String androidExdate = null;
			boolean allDay = false;
			String description = null;
			int priority = 0;
			Integer percentComplete = null;
			int status = 0;
			String timezone = null;
			Time completed = null;
			Time created = null;
			Time lastModified = null;
			String location = null;
			boolean pinned = false;
			String organizer = null;

			// Wrappers are matched by class and then by their full name. Unknown names are
			// ignored, and when a name repeats, the last wrapper in the list wins.
			for (SyncEntity entity : entities)
			{
				if (entity instanceof VersionedText)
				{
					VersionedText field = (VersionedText) entity;
					// Each wrapper's change flag is folded into changed and then cleared, so the
					// next call only sees later edits.
					changed |= field.fromSource;
					// reset dirty flag
					field.fromSource = false;
					if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(field.name))
					{
						description = field.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(field.name))
					{
						title = field.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(field.name))
					{
						location = field.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(field.name))
					{
						duration = field.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(field.name))
					{
						timezone = field.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(field.name))
					{
						rrule = field.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(field.name))
					{
						organizer = field.value;
					}

				}
				else if (entity instanceof TimeListEntity)
				{
					TimeListEntity field = (TimeListEntity) entity;
					changed |= field.dirty;
					field.dirty = false;
					if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(field.key))
					{
						// Exception dates and extra dates are both stored as lists formatted in
						// UTC.
						androidExdate = DateTimeListEntity.format(field.times, "UTC");
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(field.key))
					{
						android_rdate = DateTimeListEntity.format(field.times, "UTC");
					}
				}
				else if (entity instanceof TimeEntity)
				{
					TimeEntity field = (TimeEntity) entity;
					changed |= field.dirty;
					field.dirty = false;
					// allDay becomes true if either start or due is all-day.
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(field.key))
					{
						taskStart = field.time;
						allDay |= taskStart.allDay;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(field.key))
					{
						due = field.time;
						allDay |= due.allDay;
					}
					// Checked independently of the START/DUE chain above. Each key matches at most
					// one branch across both chains.
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(field.key))
					{
						created = field.time;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(field.key))
					{
						completed = field.time;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(field.key))
					{
						lastModified = field.time;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(field.key))
					{
						// Stored in the field rather than a local, so getKey and the instance
						// columns written below use this value.
						recurrenceId = field.time;
					}
				}
				else if (entity instanceof BooleanEntity)
				{
					BooleanEntity entry = (BooleanEntity) entity;
					changed |= entry.dirty;
					entry.dirty = false;
					// Only bit 0 of the pinned column comes from this flag.
					if ("x-pinned".equals(entry.key))
					{
						pinned = entry.value;
					}
				}
				else if (entity instanceof VersionedValue)
				{
					VersionedValue entry = (VersionedValue) entity;
					changed |= entry.fromSource;
					entry.fromSource = false;
					if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(entry.name))
					{
						privacy = entry.version;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(entry.name))
					{
						status = entry.version;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(entry.name))
					{
						priority = entry.version;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(entry.name))
					{
						percentComplete = entry.version;
					}
				}
			}

			if (removed)
			{
				Task2 editor = taskStore.getTaskById(taskId);
				editor.delete();
				editor.commit();
				changed = false;
				removed = false;
			}
			else
			{
				// With no reported change, nothing is written and false is returned.
				if (changed)
				{
					Task2 editor;
					ContentProviderOperation.Builder builder;
					// An existing row is updated by its row id. Otherwise the editor is looked up
					// by sync id and a new row is inserted.
					if (taskId != -1)
					{
						editor = taskStore.getTaskById(taskId);
						// For an instance the row stores the original task's sync id, not the
						// composite "id@millis" value that getKey returns.
						builder = editor.update(isException() ? originalSyncId : syncId, syncVersion, isException());
					}
					else
					{
						editor = taskStore.getTaskBySyncId(syncId);
						builder = editor.insert(isException() ? originalSyncId : syncId, syncVersion, isException());
					}
					// Times are written as epoch milliseconds. toMillis(false) does not ignore
					// daylight saving time.
					builder.withValue("dtstart", taskStart == null ? null : taskStart.toMillis(false));
					// Due is written only when no duration is present. If the duration text fails
					// to parse, due is written instead.
					if(duration == null) {
						builder.withValue("due", due == null ? null : due.toMillis(false));
					}

					// When a duration text is present, due is left out and the parsed Duration is
					// written. If the text fails to parse, due is written instead.
					if (duration != null)
					{
						Duration timeDuration = new Duration();
						try
						{
							timeDuration.parse(duration);
							builder.withValue("duration", timeDuration.toString());
							Log2.debug("org.dmfs.tasks.Task", "writing duration " + timeDuration.toString());
						}
						catch (ParseException e)
						{
							e.printStackTrace();
							builder.withValue("due", due == null ? null : due.toMillis(false));
						}
					}

					builder.withValue("created", created == null ? null : created.toMillis(false));
					builder.withValue("completed", completed == null ? null : completed.toMillis(false));
					builder.withValue("last_modified", lastModified == null ? null : lastModified.toMillis(false));

					builder.withValue("title", title);
					builder.withValue("description", description);

					builder.withValue("rrule", rrule);
					builder.withValue("rdate", android_rdate);
					// Written as 1 or 0 from the OR of the start and due all-day flags.
					builder.withValue("is_allday", allDay ? 1 : 0);
					Log2.debug("org.dmfs.tasks.Task", "committing tz " + timezone);
					builder.withValue("tz", timezone);
					builder.withValue("location", location);
					builder.withValue("class", privacy);
					builder.withValue("priority", priority);
					builder.withValue("percent_complete", percentComplete);
					builder.withValue("status", status);

					if (taskStore.isPinnedSupported())
					{
						// Keeps every bit except bit 0 from the loaded value. For example,
						// pinnedFlags 6 with pinned true gives 7, and 7 with pinned false gives 6.
						// A new task has pinnedFlags 0, so it writes 1 or 0.
						builder.withValue("pinned", (pinnedFlags & ~1) | (pinned ? 1 : 0));
					}
					
					Log2.debug("org.dmfs.tasks.Task", "storing organizer " + organizer);
					builder.withValue("organizer", organizer);
					builder.withValue("exdate", androidExdate);

					if(isException()) {
						// This relies on recurrenceId being set for every instance.
						// original_instance_allday is written from the recurrence id's all-day
						// flag.
						builder.withValue("original_instance_time", recurrenceId.toMillis(false));
						builder.withValue("original_instance_allday", recurrenceId.allDay ? 1 : 0);
					}

					// changed is reset only after commit returns, so if commit throws, the task
					// stays marked as changed.
					editor.commit();
					changed = false;
				}
				else
				{
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Only flags the task; the row is deleted on the next prepareSync.
	 */
	public void markRemoved()
	{
		removed = true;
		Log2.debug("org.dmfs.tasks.Task", "removing event " + getKey());
	}


	/**
	 * Reads each column of the current row into wrappers. Time columns are parsed as epoch
	 * milliseconds in UTC. A null or non-numeric value makes Long.parseLong throw
	 * NumberFormatException, so that field is skipped.
	 */
	@Override
	public void onCursorDone(Cursor entryCursor)
	{
		// The stored zone id is passed through TimeZoneMapper before it is stored or used to
		// switch zones.
		String tz = TimeZoneMapper.mapTimeZone(entryCursor.getString(entryCursor.getColumnIndex("tz")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", tz);

		Time start = new Time(Time.TIMEZONE_UTC);
		Time due = null;
		try
		{
			start.set(Long.parseLong(entryCursor.getString(entryCursor.getColumnIndex("dtstart"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
		}
		catch (NumberFormatException e)
		{
			// A start that fails to parse is set to null, so the all-day and zone steps below skip
			// it.
			start = null;
		}

		try
		{
			due = new Time(Time.TIMEZONE_UTC);
			due.set(Long.parseLong(entryCursor.getString(entryCursor.getColumnIndex("due"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
		}
		catch (NumberFormatException e)
		{
			due = null;
		}

		try
		{
			Time completed = new Time(Time.TIMEZONE_UTC);
			completed.set(Long.parseLong(entryCursor.getString(entryCursor.getColumnIndex("completed"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
		}
		catch (NumberFormatException e)
		{
			// do nothing, field not set
		}

		try
		{
			Time created = new Time(Time.TIMEZONE_UTC);
			created.set(Long.parseLong(entryCursor.getString(entryCursor.getColumnIndex("created"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", created);
		}
		catch (NumberFormatException e)
		{
			// do nothing, field not set
		}

		try
		{
			Time lastModified = new Time(Time.TIMEZONE_UTC);
			lastModified.set(Long.parseLong(entryCursor.getString(entryCursor.getColumnIndex("last_modified"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", lastModified);
		}
		catch (NumberFormatException e)
		{
			// do nothing, field not set
		}

		// Text columns are added even when null, so prepareSync writes them back as null.
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", entryCursor.getString(entryCursor.getColumnIndex("duration")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", entryCursor.getString(entryCursor.getColumnIndex("description")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", entryCursor.getString(entryCursor.getColumnIndex("title")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", entryCursor.getString(entryCursor.getColumnIndex("organizer")));

		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", DateTimeListEntity.parse(entryCursor.getString(entryCursor.getColumnIndex("rdate")), "UTC"));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", entryCursor.getString(entryCursor.getColumnIndex("rrule")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", entryCursor.getString(entryCursor.getColumnIndex("location")));

		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", DateTimeListEntity.parse(entryCursor.getString(entryCursor.getColumnIndex("exdate")), "UTC"));

		// Integer columns are added only when not null. A null column falls back to the defaults
		// in prepareSync.
		if (!entryCursor.isNull(entryCursor.getColumnIndex("class")))
		{
			int privacy = entryCursor.getInt(entryCursor.getColumnIndex("class"));
			Log2.debug("org.dmfs.tasks.Task", "loaded privacy from db: " + privacy);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
		}

		if (!entryCursor.isNull(entryCursor.getColumnIndex("priority")))
		{
			int prio = entryCursor.getInt(entryCursor.getColumnIndex("priority"));
			Log2.debug("org.dmfs.tasks.Task", "loaded prio from db: " + prio);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", prio);
		}

		if (!entryCursor.isNull(entryCursor.getColumnIndex("percent_complete")))
		{
			int pc = entryCursor.getInt(entryCursor.getColumnIndex("percent_complete"));
			Log2.debug("org.dmfs.tasks.Task", "loaded pc from db: " + pc);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", pc);
		}

		if (!entryCursor.isNull(entryCursor.getColumnIndex("status")))
		{
			int status = entryCursor.getInt(entryCursor.getColumnIndex("status"));
			Log2.debug("org.dmfs.tasks.Task", "loaded status from db: " + status);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
		}

		// pinned is read only when the store supports it, which matches the guard on the write in
		// prepareSync.
		if (taskStore.isPinnedSupported())
		{
			pinnedFlags = entryCursor.getInt(entryCursor.getColumnIndex("pinned"));
			addFlagValue("x-pinned", (pinnedFlags & 1) != 0);
		}

		// The all-day and zone adjustments run after start and due have already been added as
		// wrappers.
		boolean allDay = entryCursor.getInt(entryCursor.getColumnIndex("is_allday")) != 0;
		if (allDay)
		{
			if (start != null)
			{
				start.allDay = true;
			}
			if(due != null)
			{
				due.allDay = true;
			}
		}

		// Switching the zone changes the displayed fields but keeps the same instant. All-day
		// times stay in UTC.
		if (tz != null && !allDay)
		{
			if (start != null)
			{
				start.switchTimezone(tz);
			}
			if (due != null)
			{
				due.switchTimezone(tz);
			}
		}

		try
		{
			// The recurrence id is read only for instances. A non-instance row with
			// original_instance_time 0 is only logged.
			int recurrenceIdPos = entryCursor.getColumnIndex("original_instance_time");
			if(!entryCursor.isNull(recurrenceIdPos) && isException())
			{
				recurrenceId = new Time("UTC");
				recurrenceId.set(Long.parseLong(entryCursor.getString(recurrenceIdPos)));
				int alldayPos = entryCursor.getColumnIndex("original_instance_allday");
				// The instance's own all-day flag comes from original_instance_allday, independent
				// of is_allday.
				recurrenceId.allDay = entryCursor.getInt(alldayPos) != 0;
				Log2.debug("org.dmfs.tasks.Task", "orig " + entryCursor.getString(alldayPos) + " allday " + allDay + " origallday " + recurrenceId.allDay);
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
			}
			else if(!entryCursor.isNull(recurrenceIdPos) && entryCursor.getLong(recurrenceIdPos) == 0)
			{
				Log2.debug("org.dmfs.tasks.Task", "originalInstanceTime with value 0 detected! Tasks is: '" + entryCursor.getString(entryCursor.getColumnIndex("title")) + "'");
			}
		}
		catch (NumberFormatException e)
		{
			// do nothing, field not set
		}
	}


	public void addTextValue(String name, String value)
	{
		entities.add(new VersionedText(name, value));
	}


	/**
	 * Replaces the identity fields from another SyncTask and appends a wrapper for each of its
	 * entities, keeping any existing wrappers. The source must also be a SyncEndpoint, because its
	 * entities are loaded through that interface.
	 */
	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (!(entity instanceof SyncTask))
		{
			throw new IOException("incompatible syncclass");
		}
		SyncTask e = (SyncTask) entity;
		syncVersion = e.getIdentifier();
		syncId = e.getKey();
		loaded = true;
		changed = true;
		isInstance = e.isException();
		if(e.isException())
		{
			originalSyncId = e.getOriginalSource();
		}

		SyncEntity[] baseEntities = ((SyncEndpoint) entity).loadEntities();

		for (SyncEntity baseEntity : baseEntities)
		{
			insertEntity(baseEntity);
		}
	}


	@Override
	public boolean hasFeature(int flags)
	{
		// True for 0, 1, 4 or 5. For example, 5 & 5 = 5 passes, while 2 & 5 = 0 fails.
		return (flags & 5) == flags;
	}


	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// Only a clean row (state 1) can match, and only when both the key and the version agree
		// with the other task.
		return syncState == 1 && matchesIdentifier(entry)
				&& TextUtils.equals(syncVersion, ((SyncTask) entry).getIdentifier());
	}


	@Override
	public SyncEntity[] loadEntities()
	{
		// Returns a new array, but the wrappers themselves are shared with this task, so edits
		// made through them are seen by prepareSync.
		return entities.toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public String getKey()
	{
		// Example: original id "abc" with a recurrence at 1000 ms gives the key "abc@1000".
		if (isException())
		{
			Log2.debug("org.dmfs.tasks.Task", "Task Source " + originalSyncId + '@' + recurrenceId.toMillis(false) + "     "+ originalSyncId + " " + recurrenceId.year + '-' + recurrenceId.month + '-' + recurrenceId.monthDay + " " + recurrenceId.hour + ':' + recurrenceId.minute +':'+recurrenceId.second);
			return originalSyncId + '@' + recurrenceId.toMillis(false);
		}
		else
		{
			return syncId;
		}
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		// Requires a compatible type and an equal key. For instances the key includes the
		// recurrence time, so each instance matches on its own.
		return isCompatible(entry) && TextUtils.equals(getKey(), entry.getKey());
	}


	@Override
	public int getSyncState()
	{
		return syncState;
	}


	/**
	 * Wraps the entity according to its type and appends the wrapper. The checks run in this
	 * order, so an entity of several types gets the first match. Unsupported types are not added,
	 * and null is returned.
	 */
	@Override
	public SyncEntity insertEntity(SyncEntity entity) throws Exception
	{
		SyncEntity reference = null;
		if (entity instanceof SyncBoolValue)
		{
			reference = new BooleanEntity(entity);
		}
		else if (entity instanceof SyncTimeValue)
		{
			reference = new TimeEntity(entity);
		}
		else if (entity instanceof SyncTimeListValue)
		{
			reference = new TimeListEntity(entity);
		}
		else if (entity instanceof SyncTextValue)
		{
			reference = new VersionedText(entity);
		}
		else if (entity instanceof SyncIntValue)
		{
			reference = new VersionedValue(entity);
		}
		else
		{
			return null;
		}

		entities.add(reference);
		return reference;
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		// Returns the first wrapper whose identifier matches, or null if none does.
		SyncEntity result = null;
		for (SyncEntity e : entities)
		{
			if (e.matchesIdentifier(entity))
			{
				result = e;
				break;
			}
		}
		return result;
	}


	@Override
	public boolean markSynced()
	{
		return false;
	}


	@Override
	public String getDescription()
	{
		
		if (isException())
		{
			// This uses the same "id@millis" form as getKey.
			return originalSyncId + '@' + recurrenceId.toMillis(false);
		}
		else
		{
			return syncId;
		}
	}


	@Override
	public void removeEntity(SyncEntity entity)
	{
		// Removes the first equal element; an entity that is not in the list is ignored.
		if (entities.contains(entity))
		{
			entities.remove(entity);
		}
	}


	@Override
	public boolean isException()
	{
		return isInstance;
	}


	@Override
	public String getOriginalSource()
	{
		return originalSyncId;
	}
}
