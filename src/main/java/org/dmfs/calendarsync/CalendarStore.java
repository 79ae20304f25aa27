package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import compat.calendar.provider.CalendarContractCompat.Attendees;
import compat.calendar.provider.CalendarContractCompat.Calendars;
import compat.calendar.provider.CalendarContractCompat.Events;
import compat.calendar.provider.CalendarContractCompat.ExtendedProperties;
import compat.calendar.provider.CalendarContractCompat.Instances;
import compat.calendar.provider.CalendarContractCompat.Reminders;
import org.dmfs.android.authorityservices.settings.OperationStore;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log2;
import org.dmfs.xml.Encoding;
import org.dmfs.serialization.converters.Converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class CalendarStore implements CalendarSource
{
	/**
	 * This is an inner class, so every instance keeps a reference to its CalendarStore.
	 */
	public class CalendarInfo
	{
		public final long id;
		public final String syncId;
		public final String timeZone;
		public final boolean syncEvents;
		public final int color;
		public final String name;
		public final Mutators mutators;
		public final OperationStore credentials;
		public final String ownerAccount;


		CalendarInfo(long id, String syncId, String timeZone, boolean syncEvents, int color, String name, String mutators, OperationStore credentials,
			String ownerAccount)
		{
			this.id = id;
			this.syncId = syncId;
			this.timeZone = timeZone;
			this.syncEvents = syncEvents;
			this.color = color;
			this.name = name;
			this.mutators = new Mutators(mutators);
			this.credentials = credentials;
			this.ownerAccount = ownerAccount;
		}
	}

	private final Context context;
	private final String accountName;
	private final String accountType;
	private final ContentResolver resolver;
	private final Uri calendarsUri;
	private final Uri eventsUri;
	private final Uri remindersUri;
	private final Uri attendeesUri;
	private BatchOperations batch;
	private final boolean useMutators;

	private static final Converter converter = new Converter();

	private final static String[] eventColumns =
	{
		Events.SYNC_ID,
		Events.ORIGINAL_SYNC_ID,
		Events.ORIGINAL_ID,
		"rrule",
		"lastDate",
		"hasAlarm",
		"exrule",
		"rdate",
		Events.MUTATORS_DIRTY,
		"dtstart",
		"title",
		"_id",
		"hasAttendeeData",
		"_sync_id",
		"description",
		Events.HAS_EXTENDED,
		Events.SYNC_DATA,
		"calendar_id",
		"eventLocation",
		"dtend",
		"allDay",
		"organizer",
		"originalAllDay",
		"deleted",
		"originalInstanceTime",
		Events.DIRTY,
		"duration",
		Events.HAS_DATA,
		"selfAttendeeStatus",
		"exdate",
		"eventStatus",
		"eventTimezone",
		"sync_data2"
	};

	/**
	 * Same columns and order as eventColumns plus a trailing "mutators". Handlers see both arrays,
	 * so the two must stay in step except for that last column.
	 */
	private final static String[] eventColumnsWithMutators =
	{
		Events.SYNC_ID,
		Events.ORIGINAL_SYNC_ID,
		Events.ORIGINAL_ID,
		"rrule",
		"lastDate",
		"hasAlarm",
		"exrule",
		"rdate",
		Events.MUTATORS_DIRTY,
		"dtstart",
		"title",
		"_id",
		"hasAttendeeData",
		"_sync_id",
		"description",
		Events.HAS_EXTENDED,
		Events.SYNC_DATA,
		"calendar_id",
		"eventLocation",
		"dtend",
		"allDay",
		"organizer",
		"originalAllDay",
		"deleted",
		"originalInstanceTime",
		Events.DIRTY,
		"duration",
		Events.HAS_DATA,
		"selfAttendeeStatus",
		"exdate",
		"eventStatus",
		"eventTimezone",
		"sync_data2",
		"mutators"
	};

	private final static String[] eventColumnsFallback = eventColumns;

	private final static String[] calendarColumns =
	{
		"_id",
		"_sync_id",
		Calendars.CALENDAR_TIME_ZONE,
		"sync_events",
		Calendars.CALENDAR_COLOR,
		"name",
		Calendars.CAL_NAME,
		"cal_sync2",
		"cal_sync10",
		"ownerAccount"
	};

	private final static String[] eventIdColumns =
	{
		Events.SYNC_ID,
		"_id",
		"_sync_id",
		Events.SYNC_DATA,
		"calendar_id",
		"deleted",
		Events.DIRTY,
		"sync_data2"
	};

	private final static String[] attendeeColumns =
	{
		"attendeeEmail",
		"_id",
		"attendeeRelationship",
		"attendeeStatus",
		"attendeeType",
		"event_id",
		"attendeeName"
	};

	private final static String[] reminderColumns =
	{
		"_id",
		"event_id",
		"minutes",
		"method"
	};

	private final static String[] customAppColumns =
	{
		"customAppPackage",
		"customAppUri"
	};

	private long defaultCalendarId;
	private Time rangeStart;
	private Time rangeEnd;

	private Set<BatchOperations> pendingBatches = new LinkedHashSet<BatchOperations>();
	/**
	 * null means not loaded yet. It is filled lazily by isEventDeleted.
	 */
	private Set<String> deletedSyncIds = null;
	private boolean dirty = false;


	public CalendarStore(Context context, String accountName, String accountType)
	{
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;
		resolver = this.context.getContentResolver();
		// Each URI carries the account and the sync-adapter flag. The provider needs the account
		// parameters whenever the caller acts as a sync adapter.
		calendarsUri = Calendars.CONTENT_URI.buildUpon()
			.appendQueryParameter(Calendars.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.build();
		eventsUri = Events.CONTENT_URI.buildUpon()
			.appendQueryParameter(Calendars.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.build();
		remindersUri = Reminders.CONTENT_URI.buildUpon()
			.appendQueryParameter(Calendars.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.build();

		attendeesUri = Attendees.CONTENT_URI.buildUpon()
			.appendQueryParameter(Calendars.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.build();

		batch = new BatchOperations(resolver, android.provider.CalendarContract.AUTHORITY);

		// This must run after eventsUri is assigned, because the probe queries it. The result is
		// fixed for the store's lifetime and picks the projection in loadEventsBySyncId and
		// loadEventById.
		useMutators = hasMutatorsColumn();

	}


	/**
	 * Get the current batch. Create a new batch if the maximum batch size is reached.
	 */
	private BatchOperations currentBatch()
	{
		// A batch is set aside once it holds more than 100 operations. For example, at 101
		// operations the next writer gets a fresh batch. One writer can add several operations, so
		// a batch may grow past 101 before the next check.
		if (batch.count() > 100)
		{
			pendingBatches.add(batch);
			batch = new BatchOperations(resolver, android.provider.CalendarContract.AUTHORITY);
		}
		return batch;
	}


	/**
	 * Find an event with the given sync id. Returns the id of the last match and passes all matches to <code>handler</code>.
	 * 
	 * @param syncId
	 *            the sync id to search for
	 * @param handler
	 *            a handler for the event data
	 * @return the id of the event
	 */
	public Long findEventIdBySyncId(long calendarId, String syncId, EventHandler handler)
	{
		// Every matching row reaches the handler, but the id returned is that of the last row. The
		// result is null when nothing matches or the query fails.
		Cursor cursor = resolver.query(eventsUri, eventIdColumns, "_sync_id=? AND calendar_id=" + calendarId, new String[] { syncId }, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			Long eventId = null;
			while (cursor.moveToNext())
			{
				handler.loadFromCursor(cursor);
				eventId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			return eventId;
		}
		finally
		{
			cursor.close();
		}

	}


	public String describeAttendeeColumns()
	{
		Log2.debug("org.dmfs.calendar.CalendarManager", " ------ logging columns from attendees view, create at least one event on your device to make this work ------");
		ArrayList<String> columns = new ArrayList<String>();
		try
		{
			// A null projection returns every column. The result is an empty string when there are
			// no rows or when anything throws, including a null cursor.
			Cursor c = resolver.query(attendeesUri, null, null, null, null);
			try
			{
				if (c.moveToFirst())
				{
					for (int i = 0; i < c.getColumnCount(); ++i)
					{
						Log2.debug("org.dmfs.calendar.CalendarManager", "Attendee Column " + c.getColumnName(i));
						columns.add(c.getColumnName(i));
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		Log2.debug("org.dmfs.calendar.CalendarManager", " ------ done ------");

		return TextUtils.join("\n", columns);
	}


	@Override
	public AlarmOperations newReminderWriter(long eventId, BatchOperations batch)
	{
		return new AlarmOperations(accountName, accountType, eventId, batch);
	}


	/**
	 * Set the calendar color.
	 * 
	 * @param calendarId
	 * @param color
	 */
	public void setCalendarColor(long calendarId, int color)
	{
		Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		builder.withValue(Calendars.CALENDAR_COLOR, color);
		// Calendar setters add to the field batch directly, not through currentBatch(), so they
		// never start a new batch. Nothing reaches the provider until flushPendingBatches().
		batch.addOperation(builder.build());
	}


	/**
	 * Set the calendar name.
	 * 
	 * @param calendarId
	 * @param name
	 */
	public void setCalendarName(long calendarId, String name)
	{
		Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		// Both "name" and the display name are written. loadCalendars reads "name" back.
		builder.withValue("name", name);
		builder.withValue(Calendars.CALENDAR_DISPLAY_NAME, name);
		batch.addOperation(builder.build());
	}


	/**
	 * Set the calendar time zone.
	 * 
	 * @param calendarId
	 * @param timeZone
	 */
	public void setCalendarTimeZone(long calendarId, String timeZone, boolean updateEvents)
	{
		Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		builder.withValue(Calendars.CALENDAR_TIME_ZONE, timeZone);
		batch.addOperation(builder.build());
	}


	/**
	 * Update the list of known but invalid events.
	 * 
	 * @param calendarId
	 *            the id of the calendar
	 * @param loadedIds
	 *            a set of already loaded (valid) event ids
	 * @param loadedSyncIds
	 *            a set of already loaded (valid) event SyncIds
	 * @param knownIds
	 *            a set of known (invalid) event ids
	 * @param knownSyncIds
	 *            a set of known (invalid) sync event ids
	 * @param handler
	 */
	public void collectUnloadedEvents(long calendarId, Set<Long> loadedIds, Set<String> loadedSyncIds, Set<Long> knownIds, Set<String> knownSyncIds,
		EventHandler handler)
	{
		Cursor cursor = resolver.query(eventsUri, eventIdColumns, "calendar_id=" + calendarId, null, null);
		if (cursor == null)
		{
			return;
		}
		Set<String> loadedSyncIds2 = new HashSet<String>();
		try
		{
			int idIdx = cursor.getColumnIndex("_id");
			int syncIdIdx = cursor.getColumnIndex("_sync_id");
			while (cursor.moveToNext())
			{
				Long eventId = cursor.getLong(idIdx);
				String syncId = cursor.getString(syncIdIdx);
				// Each row reaches the handler at most once, and only if its id or its sync id is
				// known. loadedIds is the caller's set and grows as rows are handled.
				if (!loadedIds.contains(eventId) && (knownIds.contains(eventId) || knownSyncIds.contains(syncId)))
				{
					handler.loadFromCursor(cursor);
					loadedIds.add(eventId);
					if (!TextUtils.isEmpty(syncId))
					{
						loadedSyncIds2.add(syncId);
					}
				}
			}
			// Known sync ids that matched no row's "_sync_id" are looked up again by
			// Events.SYNC_ID. Only the first match is handed to the handler.
			Set<String> unloadedSyncIds = new HashSet<String>(knownSyncIds);
			unloadedSyncIds.removeAll(loadedSyncIds2);
			for (String sync_id : unloadedSyncIds)
			{
				if (!TextUtils.isEmpty(sync_id))
				{
					Log2.debug("org.dmfs.calendar.CalendarManager", "loading exception for " + sync_id + " in calendar " + calendarId);

					findFirstEventIdBySyncId(calendarId, sync_id, handler);
				}
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Set or clear the operation store.
	 * 
	 * @param calendarId
	 *            the id of the calendar
	 * @param operations
	 *            the {@link OperationStore} that contains the sync operations for this calendar, or <code>null</code> to clear the store.
	 * @throws IOException
	 */
	public void setCalendarOperationStore(long calendarId, OperationStore operations) throws IOException
	{
		Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		// null clears the column. The serialized form is read back by loadCalendars through
		// OperationStore.read at column index 8.
		builder.withValue("cal_sync10", operations == null ? null : operations.write(Encoding.DEFAULT, true));
		batch.addOperation(builder.build());
	}


	/**
	 * Set the calendar mutators. Will have no effect on pre ICS devices.
	 * 
	 * @param calendarId
	 *            the id of the calendar
	 * @param mutators
	 *            the list of mutators that are supported by this calendar.
	 */
	public void setCalendarMutators(long calendarId, Mutators mutators)
	{
		// Below API level 14 no mutators are written at all. The value stored in cal_sync2 comes
		// back through loadCalendars as CalendarInfo.mutators.
		if (Build.VERSION.SDK_INT >= 14)
		{
			Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
			builder.withValue("cal_sync2", mutators.toString());
			batch.addOperation(builder.build());
		}
	}


	@Override
	public void loadReminders(long eventId, ReminderHandler reminderHandler)
	{
		Cursor cursor = resolver.query(remindersUri, reminderColumns, "event_id=?", new String[] { Long.toString(eventId) }, null);

		if (cursor == null)
		{
			return;
		}

		try
		{
			while (cursor.moveToNext())
			{
				reminderHandler.addAlarmFromCursor(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	@Override
	public void loadAttendees(long eventId, AttendeeHandler attendeeHandler)
	{
		Cursor cursor = resolver.query(attendeesUri, attendeeColumns, "event_id=?", new String[] { Long.toString(eventId) }, null);

		if (cursor == null)
		{
			return;
		}

		try
		{
			while (cursor.moveToNext())
			{
				attendeeHandler.addAttendeeFromCursor(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Load all events for a calendar.
	 * 
	 * @param calendarId
	 * @param handler
	 *            an {@link EventHandler} to process loaded events.
	 */
	public void loadEventsForCalendar(long calendarId, EventHandler handler)
	{
		HashSet<Long> loadedIds = new HashSet<Long>(512);
		HashSet<String> loadedSyncIds = new HashSet<String>(512);
		Set<Long> knownIds = new HashSet<Long>(512);
		Set<String> knownSyncIds = new HashSet<String>(512);
		Cursor cursor;
		int idIdx;
		int syncIdIdx;
		// With no range, all events of the calendar are listed. With a range, the Instances table
		// expands recurring events, so one event id can appear once per instance; the sets
		// collapse those duplicates.
		if (rangeStart == null || rangeEnd == null)
		{
			// list all items
			Uri.Builder builder = Events.CONTENT_URI.buildUpon();
			// This query uses the plain Events URI, without the account or sync-adapter
			// parameters.
			cursor = resolver.query(builder.build(), new String[] { "calendar_id", "_id", Events.SYNC_ID }, "calendar_id"
				+ "=" + Long.toString(calendarId), null, null);
			if (cursor == null)
			{
				return;
			}
			idIdx = cursor.getColumnIndex("_id");
			syncIdIdx = cursor.getColumnIndex(Events.SYNC_ID);
		}
		else
		{
			Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
			ContentUris.appendId(builder, rangeStart.toMillis(false));
			ContentUris.appendId(builder, rangeEnd.toMillis(false));
			cursor = resolver.query(builder.build(), new String[] { "calendar_id", "event_id", Instances.SYNC_ID }, "calendar_id" + "="
				+ Long.toString(calendarId),
				null, null);
			if (cursor == null)
			{
				return;
			}
			idIdx = cursor.getColumnIndex("event_id");
			syncIdIdx = cursor.getColumnIndex(Instances.SYNC_ID);

		}
		try
		{
			while (cursor.moveToNext())
			{
				// Rows with an empty sync id are tracked by local id, and all others by sync id.
				String syncId = cursor.getString(syncIdIdx);
				if (TextUtils.isEmpty(syncId))
				{
					knownIds.add(cursor.getLong(idIdx));
				}
				else
				{
					knownSyncIds.add(syncId);
				}
			}
		}
		finally
		{
			cursor.close();
		}

		// Deleted and never-synced rows are added to the known sets first, so the next call hands
		// them to the handler even when they fall outside the range.
		collectDeletedEvents(calendarId, handler, knownIds, knownSyncIds);
		collectUnloadedEvents(calendarId, loadedIds, loadedSyncIds, knownIds, knownSyncIds, handler);
	}


	/**
	 * Collects the list of known but invalid events.
	 * 
	 * @param calendarId
	 *            the id of the calendar
	 * @param handler
	 * @param knownIds
	 *            a set of known (invalid) event ids
	 * @param knownSyncIds
	 *            a set of known (invalid) event SyncIds
	 */
	public void collectDeletedEvents(long calendarId, EventHandler handler, Set<Long> knownIds, Set<String> knownSyncIds)
	{
		ArrayList<String> where = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();

		where.add("calendar_id=?");
		args.add(Long.toString(calendarId));

		where.add("(deleted=1 or (_sync_id is null and " + Events.SYNC_ID + " is null))");

		Cursor cursor2 = resolver.query(eventsUri, eventIdColumns, TextUtils.join(" and ", where),
			args.toArray(new String[args.size()]), null);

		if (cursor2 == null)
		{
			return;
		}

		try
		{
			int idIdx = cursor2.getColumnIndex("_id");
			int syncIdIdx = cursor2.getColumnIndex(Events.SYNC_ID);

			while (cursor2.moveToNext())
			{
				String syncId = cursor2.getString(syncIdIdx);
				if (TextUtils.isEmpty(syncId))
				{
					knownIds.add(cursor2.getLong(idIdx));
				}
				else
				{
					knownSyncIds.add(syncId);
				}
			}
		}
		finally
		{
			cursor2.close();
		}
	}


	@Override
	public void loadExtendedProperties(long eventId, ExtendedPropertyHandler handler)
	{
		Uri epUri = ExtendedProperties.CONTENT_URI.buildUpon()
			.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
			.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.build();

		Cursor cursor = resolver.query(epUri, null, "event_id=" + eventId, null, null);

		if (cursor == null)
		{
			return;
		}

		try
		{
			while (cursor.moveToNext())
			{
				handler.addExtendedFromCursor(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Set whether the calendar is synchronized or not.
	 * 
	 * @param calendarId
	 * @param sync
	 */
	public void setCalendarSyncEvents(long calendarId, boolean sync)
	{
		Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		// Both sync-events columns are written, and loadCalendars treats only the value 1 as
		// enabled.
		builder.withValue("sync_events", (sync ? 1 : 0));
		builder.withValue(Calendars.CALENDAR_SYNC_EVENTS, (sync ? 1 : 0));
		batch.addOperation(builder.build());
	}


	/**
	 * Set the range for recurring events. Needs to be set before loading the list of known events.
	 * 
	 * @param start
	 * @param end
	 */
	public void setRange(Time start, Time end)
	{
		// Must be set before loadEventsForCalendar. If either bound is null, the whole calendar is
		// listed instead.
		rangeStart = start;
		rangeEnd = end;
	}


	/**
	 * Add a new calendar with owner access.
	 * 
	 * @param name
	 * @param calendarId
	 * @param color
	 * @param syncEvents
	 */
	public void insertCalendar(String name, String calendarId, int color, boolean syncEvents)
	{
		insertCalendarWithOptions(name, calendarId, color, syncEvents, false);
	}


	/**
	 * Add a new calendar.
	 * 
	 * @param name
	 * @param calendarId
	 * @param color
	 * @param syncEvents
	 * @param hidden
	 *            <code>true</code> if the calendar should get read access only, <code>false</code> for owner access.
	 */
	public void insertCalendarWithOptions(String name, String calendarId, int color, boolean syncEvents, boolean hidden)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(calendarsUri);
		builder.withValue(Calendars.ACCOUNT_TYPE, accountType);
		builder.withValue(Calendars.ACCOUNT_NAME, accountName);
		builder.withValue("ownerAccount", accountName);
		builder.withValue("sync_events", (syncEvents ? 1 : 0));
		builder.withValue(Calendars.CALENDAR_SYNC_EVENTS, (syncEvents ? 1 : 0));
		// Access level 200 is read-only and 700 is owner. One fixed remote URL pattern is always
		// inserted read-only, whatever hidden says.
		builder.withValue(Calendars.CALENDAR_ACCESS_LEVEL,
			(calendarId.startsWith("https://caldav.calendar.yahoo.com/") && calendarId
				.endsWith("/US%20Holidays/")) || hidden ? 200 : 700);
		// The remote calendar identifier is stored as the calendar's _sync_id.
		builder.withValue("_sync_id", calendarId);
		builder.withValue("name", name);
		builder.withValue(Calendars.CALENDAR_DISPLAY_NAME, name);
		builder.withValue(Calendars.CALENDAR_COLOR, color);
		batch.addOperation(builder.build());
	}


	/**
	 * Determine whether there are unsynchronized modifications.
	 * 
	 * @param calendarId
	 * @return <code>true</code> if there are modifications that are not synchronized yet, <code>false</code> otherwise.
	 */
	public boolean hasDirtyEvents(long calendarId)
	{
		// LIMIT 1 is appended through the sort-order argument, because the query call has no
		// separate limit parameter.
		Cursor cursor = resolver
			.query(eventsUri, new String[] { "calendar_id", Events.DIRTY, "deleted" }, "calendar_id" + "=" + calendarId + " and (" + Events.DIRTY
				+ "!=0 or deleted!=0 )", null, "calendar_id" + " LIMIT 1");
		// Reporting dirty on a failed query makes the caller go ahead with a sync instead of
		// skipping pending changes.
		if (cursor == null)
		{
			// always return true if something went wrong
			return true;
		}
		try
		{
			return (cursor.getCount() > 0);
		}
		finally
		{
			cursor.close();
		}
	}


	@Override
	public boolean isEventDeleted(String syncId)
	{
		// The set is filled on the first call only and never refreshed. It covers every calendar
		// of the account and also includes dirty rows with a sync id. If the query returns null,
		// the empty set stays cached, and every later call returns false without querying again.
		if (deletedSyncIds == null)
		{
			deletedSyncIds = new HashSet<String>();
			Cursor cursor = resolver.query(eventsUri, new String[] { Events.SYNC_ID }, "(deleted!=0 OR " + Events.DIRTY + "!=0)"
				+ " and " + Events.SYNC_ID + " is not null", null, null);
			if (cursor == null)
			{
				return false;
			}
			try
			{
				while (cursor.moveToNext())
				{
					deletedSyncIds.add(cursor.getString(0));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return deletedSyncIds.contains(syncId);
	}


	@Override
	public boolean loadEventsBySyncId(String syncId, EventHandler handler)
	{
		// The lookup is not limited to one calendar. The result is true even when no row matches,
		// and false only when the query fails.
		Cursor cursor = resolver.query(eventsUri, useMutators ? eventColumnsWithMutators : eventColumnsFallback, Events.SYNC_ID + "=?", new String[] { syncId },
			null);
		if (cursor == null)
		{
			return false;
		}
		try
		{
			while (cursor.moveToNext())
			{
				handler.addFromCursor(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
		return true;
	}


	/**
	 * Finds the id of an event with a given sync id. Returns the id of the first match.
	 * 
	 * @param calendarId
	 *            the calendar id to search in
	 * @param syncId
	 *            the sync id to search for
	 * @param handler
	 *            a handler for the event data
	 * @return the id of the event or <code>null</code> if there is none.
	 */
	public Long findFirstEventIdBySyncId(long calendarId, String syncId, EventHandler handler)
	{
		// Only the first matching row reaches the handler. The result is null when nothing matches
		// or the query fails.
		Cursor cursor = resolver.query(eventsUri, eventIdColumns, Events.SYNC_ID + "=? AND calendar_id=" + calendarId, new String[] { syncId }, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			if (cursor != null && cursor.moveToNext())
			{
				handler.loadFromCursor(cursor);
				return cursor.getLong(cursor.getColumnIndex("_id"));
			}
		}
		finally
		{
			cursor.close();
		}
		return null;
	}


	@Override
	public AttendeeOperations newAttendeeWriter(long eventId, BatchOperations batch)
	{
		return new AttendeeOperations(accountName, accountType, eventId, batch);
	}


	/**
	 * Get an {@link EventWriter} for a new event with the specified <code>uid</code>.
	 * 
	 * @param uid
	 *            the <code>UID</code> of the new event.
	 */
	@Override
	public EventWriter newEventWriterForUid(String uid)
	{
		// The event is placed in defaultCalendarId, which stays 0 until setDefaultCalendarId() is
		// called.
		return new EventWriter(accountName, accountType, uid, defaultCalendarId, currentBatch());
	}


	/**
	 * Checks whether the attendee columns can be read from the attendees view.
	 */
	public void checkAttendeeColumns()
	{
		Log2.debug("org.dmfs.calendar.CalendarManager", " ------ checking columns from attendees view, create at least one event on your device to make this work ------");
		Cursor cursor = resolver.query(attendeesUri, attendeeColumns, null, null, null);
		if (cursor == null)
		{
			return;
		}
		try
		{
			if (cursor.moveToFirst())
			{
				Log2.debug("org.dmfs.calendar.CalendarManager", "attendees table is ok");
			}
		}
		finally
		{
			cursor.close();
		}
		Log2.debug("org.dmfs.calendar.CalendarManager", " ------ done ------");
	}


	/**
	 * Set the default calendar to use for new events.
	 * 
	 * @param defaultCalendarId
	 */
	public void setDefaultCalendarId(long defaultCalendarId)
	{
		this.defaultCalendarId = defaultCalendarId;
	}


	/**
	 * Set the access level of a calendar.
	 * 
	 * @param calendarId
	 *            the id of the calendar
	 * @param hidden
	 *            <code>true</code> for read access only, <code>false</code> for owner access.
	 */
	public void setCalendarHidden(long calendarId, boolean hidden)
	{
		Uri uri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		builder.withValue(Calendars.CALENDAR_ACCESS_LEVEL, hidden ? 200 : 700);
		batch.addOperation(builder.build());
	}


	@Override
	public boolean loadEventById(long eventId, EventHandler handler)
	{
		Cursor cursor = resolver.query(eventsUri, useMutators ? eventColumnsWithMutators : eventColumnsFallback, "_id" + "=?",
			new String[] { Long.toString(eventId) },
			null);
		if (cursor == null)
		{
			return false;
		}
		try
		{
			while (cursor.moveToNext())
			{
				handler.addFromCursor(cursor);
			}
		}
		finally
		{
			cursor.close();
		}

		return true;
	}


	@Override
	public EventWriter newEventWriterById(long eventId)
	{
		return new EventWriter(accountName, accountType, eventId, defaultCalendarId, currentBatch());
	}


	public boolean hasUidColumn()
	{
		if (Build.VERSION.SDK_INT < 17)
		{
			// below JellyBean-MR1 we pretend the column to be non-existent
			return false;
		}

		Cursor cursor = null;
		try
		{
			// "_id=0" matches no row, so this only tests whether the provider accepts the column.
			// An unknown column makes the query throw, which both catch blocks turn into false.
			cursor = resolver.query(eventsUri, new String[] { "uid2445" }, "_id=0", null, null);
			try
			{
				if (cursor != null)
				{
					cursor.moveToFirst();
					Log2.info("org.dmfs.calendar.CalendarManager", "uid2445 column seems to be PRESENT");
					return true;
				}
				// can't decide if the column exists, let's assume it does not
				return false;
			}
			catch (Exception e)
			{
				Log2.info("org.dmfs.calendar.CalendarManager", "uid2445 column seems to be MISSING");
				return false;
			}

		}
		catch (Exception e)
		{
			Log2.info("org.dmfs.calendar.CalendarManager", "uid2445 column seems to be MISSING");
			return false;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}


	public boolean hasMutatorsColumn()
	{
		if (Build.VERSION.SDK_INT < 18)
		{
			// below JellyBean-MR2 we assume the mutators column does not exist
			return false;
		}
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(eventsUri, new String[] { "mutators" }, "_id=0", null, null);
			try
			{
				if (cursor != null)
				{
					cursor.moveToFirst();
					Log2.info("org.dmfs.calendar.CalendarManager", "mutators column seems to be PRESENT");
					return true;
				}
				// can't decide if the column exists, let's assume it does not
				return false;
			}
			catch (Exception e)
			{
				Log2.info("org.dmfs.calendar.CalendarManager", "mutators column seems to be MISSING");
				return false;
			}

		}
		catch (Exception e)
		{
			Log2.info("org.dmfs.calendar.CalendarManager", "mutators column seems to be MISSING");
			return false;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}


	public boolean hasCustomAppColumns()
	{
		if (Build.VERSION.SDK_INT < 16)
		{
			// below JellyBean we assume the columns do not exist
			return false;
		}

		Cursor cursor = null;
		try
		{
			// "limit 1" rides on the sort-order argument. A missing column surfaces either as an
			// exception or as a negative column index.
			cursor = resolver.query(eventsUri, customAppColumns, null, null, "customAppPackage" + " limit 1");
			if (cursor == null)
			{
				return false;
			}
			return cursor.getColumnIndex("customAppPackage") >= 0
				&& cursor.getColumnIndex("customAppUri") >= 0;
		}
		catch (Exception e)
		{
			// can't decide if the column exists, let's assume it does not
			return false;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}


	/**
	 * Loads the list of calendars for the account of this store.
	 * 
	 * @throws IOException
	 */
	public CalendarInfo[] loadCalendars() throws IOException
	{
		Cursor calendars = resolver.query(calendarsUri,
			calendarColumns,
			Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
			new String[] { accountName, accountType },
			null);

		if (calendars == null)
		{
			// ignore
			return new CalendarInfo[0];
		}
		try
		{
			// The array is sized from getCount() before iterating. Each row fills exactly one
			// slot, and an empty result gives a zero-length array.
			CalendarInfo[] calendarList = new CalendarInfo[calendars.getCount()];
			int i = 0;
			while (calendars.moveToNext())
			{
				// Column indexes here follow the order of calendarColumns. Index 6 (CAL_NAME) is
				// skipped, 7 is cal_sync2 (mutators) and 8 is the cal_sync10 blob. Reordering that
				// array changes what each field receives.
				calendarList[i++] = new CalendarInfo(calendars.getLong(0), calendars.getString(1), calendars.getString(2), calendars.getInt(3) == 1,
					calendars.getInt(4), calendars.getString(5), calendars.getString(7),
					new OperationStore().read(Encoding.DEFAULT, calendars.getBlob(8)),
					calendars.getString(9));
			}
			return calendarList;
		}
		finally
		{
			calendars.close();
		}
	}


	/**
	 * Flush all pending batches.
	 */
	public boolean flushPendingBatches()
	{

		// execute pending batches
		for (BatchOperations batch : pendingBatches)
		{
			// The loop variable shadows the batch field. Each pending batch runs here, and the
			// field's current batch runs once after the loop. Pending batches run in the order they
			// were filled, and the current batch runs last.
			dirty |= batch.execute();
		}
		pendingBatches.clear();

		// execute the current batch
		dirty |= batch.execute();

		// dirty is OR-ed across every flush and stays true until resetDirty() is called. A caller
		// that flushes several times sees true if any earlier flush returned true.
		return dirty;
	}


	public void resetDirty()
	{
		dirty = false;
	}
}
