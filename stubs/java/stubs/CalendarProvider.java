/*
 * Stand-in for Android's own Calendar provider (authority com.android.calendar), which Robolectric does not have. A plain SQLite
 * store with the tables, columns and sync-adapter rules of android.provider.CalendarContract that the project's calendar code uses:
 * calendars, events, reminders, attendees, extendedproperties and instances/when/<begin>/<end> (one row per event that touches the
 * range, recurring events are not expanded). Tests and the start register it with Robolectric.setupContentProvider(CalendarProvider.class,
 * CalendarContract.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;


/**
 * Calendar provider stand-in. Rules as the real provider has them: a caller is a sync adapter when the URI has
 * {@link CalendarContract#CALLER_IS_SYNCADAPTER}=true; account_name and account_type query parameters restrict every access to that
 * account's rows. Writes of other callers set dirty=1 on the event (for reminders, attendees and extended properties: on their event);
 * their event deletes only mark the event and its synced exceptions deleted=1 and drop its reminders and extended properties (an event
 * that was never synced, _sync_id null, is removed with its exceptions); sync adapters remove rows for good with their reminders,
 * attendees and extended properties, a calendar with its events. original_id and original_sync_id fill each other; exceptions follow a
 * new _sync_id of their master.
 */
public class CalendarProvider extends ContentProvider
{
	private final static String EVENT_OF_ACCOUNT = "calendar_id IN (SELECT _id FROM Calendars WHERE account_name=? AND account_type=?)";
	private final static String CHILD_OF_ACCOUNT = "event_id IN (SELECT _id FROM Events WHERE " + EVENT_OF_ACCOUNT + ")";

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "calendar-standin.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				StringBuilder sync = new StringBuilder();
				StringBuilder calSync = new StringBuilder();
				for (int i = 1; i <= 10; ++i)
				{
					sync.append(", sync_data").append(i).append(" TEXT");
					calSync.append(", cal_sync").append(i).append(" TEXT");
				}
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, _sync_id TEXT, "
					+ "dirty INTEGER DEFAULT 0, mutators TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT, "
					+ "calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, calendar_location TEXT, "
					+ "calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER NOT NULL DEFAULT 1, "
					+ "canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5, "
					+ "allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2', "
					+ "deleted INTEGER NOT NULL DEFAULT 0" + calSync + ")");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, "
					+ "lastSynced INTEGER DEFAULT 0, calendar_id INTEGER NOT NULL, title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, "
					+ "eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER, "
					+ "eventTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0, "
					+ "availability INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0, "
					+ "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, "
					+ "originalAllDay INTEGER, lastDate INTEGER, hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0, "
					+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, organizer STRING, "
					+ "isOrganizer INTEGER, deleted INTEGER NOT NULL DEFAULT 0, eventEndTimezone TEXT, customAppPackage TEXT, customAppUri TEXT, "
					+ "uid2445 TEXT" + sync + ")");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
					+ "attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
				db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, value TEXT)");
				// the events view joins the calendar columns the way the real provider does
				db.execSQL("CREATE VIEW view_events AS SELECT Events.*, account_name, account_type, calendar_color, calendar_displayName, "
					+ "calendar_access_level, visible, calendar_timezone, ownerAccount, maxReminders, allowedReminders, allowedAttendeeTypes, "
					+ "allowedAvailability, canOrganizerRespond, canModifyTimeZone, canPartiallyUpdate, sync_events, "
					+ "cal_sync1, cal_sync2, cal_sync3, cal_sync4, cal_sync5, cal_sync6, cal_sync7, cal_sync8, cal_sync9, cal_sync10, "
					+ "IFNULL(eventColor, calendar_color) AS displayColor FROM Events JOIN Calendars ON Events.calendar_id=Calendars._id");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
	}


	/**
	 * The table a URI addresses, the way the real provider names them.
	 */
	private static String table(Uri uri)
	{
		String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		switch (path)
		{
			case "calendars":
				return "Calendars";
			case "events":
				return "Events";
			case "reminders":
				return "Reminders";
			case "attendees":
				return "Attendees";
			case "extendedproperties":
				return "ExtendedProperties";
			case "instances":
				return "Instances";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	/**
	 * Adds the row id of an item URI and the account of the query parameters to a selection.
	 */
	private static String where(Uri uri, String table, String selection, List<String> args)
	{
		StringBuilder where = new StringBuilder("(").append(selection == null ? "1" : selection).append(")");
		if (uri.getPathSegments().size() == 2)
		{
			where.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		String accountName = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
		if (accountName != null && accountType != null)
		{
			where.append(" AND ").append("Calendars".equals(table) ? "account_name=? AND account_type=?" : "Events".equals(table) ? EVENT_OF_ACCOUNT
				: CHILD_OF_ACCOUNT);
			args.add(accountName);
			args.add(accountType);
		}
		return where.toString();
	}


	private static String[] withArgs(String[] selectionArgs, List<String> args)
	{
		List<String> all = new ArrayList<>();
		if (selectionArgs != null)
		{
			all.addAll(java.util.Arrays.asList(selectionArgs));
		}
		all.addAll(args);
		return all.toArray(new String[0]);
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		List<String> args = new ArrayList<>();
		String source;
		String where;
		if ("Instances".equals(table))
		{
			// instances/when/<begin>/<end>: the events that touch the range, event_id being the event's _id
			List<String> segments = uri.getPathSegments();
			source = "(SELECT *, _id AS event_id, dtstart AS begin, lastDate AS \"end\" FROM view_events WHERE deleted=0 AND dtstart<=" + Long
				.parseLong(segments.get(3)) + " AND (lastDate IS NULL OR lastDate>=" + Long.parseLong(segments.get(2)) + "))";
			where = selection;
		}
		else
		{
			source = "Events".equals(table) ? "view_events" : table;
			where = where(uri, table, selection, args);
		}
		Cursor cursor = mHelper.getReadableDatabase().query(source, projection, where, withArgs(selectionArgs, args), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
		return cursor;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		values = new ContentValues(values);
		if ("Calendars".equals(table) && !values.containsKey(CalendarContract.Calendars.ACCOUNT_NAME))
		{
			values.put(CalendarContract.Calendars.ACCOUNT_NAME, uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
			values.put(CalendarContract.Calendars.ACCOUNT_TYPE, uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE));
		}
		if ("Events".equals(table))
		{
			if (!syncAdapter)
			{
				values.put(Events.DIRTY, 1);
			}
			linkOriginal(db, values);
		}
		long id = db.insertOrThrow(table, null, values);
		if ("Events".equals(table))
		{
			updateLastDate(db, id);
		}
		else if (!"Calendars".equals(table) && !syncAdapter)
		{
			markEventDirty(db, values.getAsLong("event_id"));
		}
		notifyChange(syncAdapter);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> args = new ArrayList<>();
		String where = where(uri, table, selection, args);
		List<long[]> rows = rows(db, table, where, withArgs(selectionArgs, args));
		values = new ContentValues(values);
		if (!syncAdapter && ("Events".equals(table) || "Calendars".equals(table)))
		{
			values.put("dirty", 1);
		}
		if ("Events".equals(table))
		{
			linkOriginal(db, values);
		}
		for (long[] row : rows)
		{
			db.update(table, values, "_id=" + row[0], null);
			if ("Events".equals(table))
			{
				updateLastDate(db, row[0]);
				if (values.containsKey(Events._SYNC_ID))
				{
					// exceptions follow the new _sync_id of their master
					ContentValues original = new ContentValues();
					original.put(Events.ORIGINAL_SYNC_ID, values.getAsString(Events._SYNC_ID));
					db.update("Events", original, "original_id=" + row[0], null);
				}
			}
			else if (!"Calendars".equals(table) && !syncAdapter)
			{
				markEventDirty(db, row[1]);
			}
		}
		notifyChange(syncAdapter);
		return rows.size();
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> args = new ArrayList<>();
		String where = where(uri, table, selection, args);
		List<long[]> rows = rows(db, table, where, withArgs(selectionArgs, args));
		for (long[] row : rows)
		{
			if ("Calendars".equals(table))
			{
				for (long[] event : rows(db, "Events", "calendar_id=" + row[0], null))
				{
					deleteEvent(db, event[0]);
				}
				db.delete(table, "_id=" + row[0], null);
			}
			else if ("Events".equals(table))
			{
				if (syncAdapter || DatabaseUtils.queryNumEntries(db, "Events", "_id=" + row[0] + " AND _sync_id IS NOT NULL") == 0)
				{
					if (!syncAdapter)
					{
						for (long[] exception : rows(db, "Events", "original_id=" + row[0], null))
						{
							deleteEvent(db, exception[0]);
						}
					}
					deleteEvent(db, row[0]);
				}
				else
				{
					// the sync adapter still needs the event, its synced exceptions and its attendees to tell the server
					for (long[] exception : rows(db, "Events", "original_id=" + row[0] + " AND _sync_id IS NULL", null))
					{
						deleteEvent(db, exception[0]);
					}
					db.execSQL("UPDATE Events SET deleted=1, dirty=1 WHERE _id=" + row[0] + " OR original_id=" + row[0]);
					db.delete("Reminders", "event_id=" + row[0], null);
					db.delete("ExtendedProperties", "event_id=" + row[0], null);
				}
			}
			else
			{
				db.delete(table, "_id=" + row[0], null);
				if (!syncAdapter)
				{
					markEventDirty(db, row[1]);
				}
			}
		}
		notifyChange(syncAdapter);
		return rows.size();
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	/**
	 * The _id (and for reminders, attendees and extended properties the event_id) of each row a selection matches.
	 */
	private static List<long[]> rows(SQLiteDatabase db, String table, String where, String[] args)
	{
		boolean child = !"Calendars".equals(table) && !"Events".equals(table);
		List<long[]> rows = new ArrayList<>();
		try (Cursor cursor = db.query(table, new String[] { "_id", child ? "event_id" : "_id" }, where, args, null, null, null))
		{
			while (cursor.moveToNext())
			{
				rows.add(new long[] { cursor.getLong(0), cursor.getLong(1) });
			}
		}
		return rows;
	}


	/**
	 * Removes an event with its reminders, attendees and extended properties.
	 */
	private static void deleteEvent(SQLiteDatabase db, long eventId)
	{
		for (String child : new String[] { "Reminders", "Attendees", "ExtendedProperties" })
		{
			db.delete(child, "event_id=" + eventId, null);
		}
		db.delete("Events", "_id=" + eventId, null);
	}


	private static void markEventDirty(SQLiteDatabase db, Long eventId)
	{
		if (eventId != null)
		{
			db.execSQL("UPDATE Events SET dirty=1 WHERE _id=" + eventId);
		}
	}


	/**
	 * An exception names its master by original_id or by original_sync_id; the provider fills in the other one.
	 */
	private static void linkOriginal(SQLiteDatabase db, ContentValues values)
	{
		if (values.getAsString(Events.ORIGINAL_SYNC_ID) != null && values.getAsLong(Events.ORIGINAL_ID) == null)
		{
			try (Cursor cursor = db.query("Events", new String[] { "_id" }, "_sync_id=?", new String[] { values.getAsString(Events.ORIGINAL_SYNC_ID) },
				null, null, null))
			{
				if (cursor.moveToFirst())
				{
					values.put(Events.ORIGINAL_ID, cursor.getLong(0));
				}
			}
		}
		else if (values.getAsLong(Events.ORIGINAL_ID) != null && values.getAsString(Events.ORIGINAL_SYNC_ID) == null)
		{
			try (Cursor cursor = db.query("Events", new String[] { "_sync_id" }, "_id=" + values.getAsLong(Events.ORIGINAL_ID), null, null, null,
				null))
			{
				if (cursor.moveToFirst())
				{
					values.put(Events.ORIGINAL_SYNC_ID, cursor.getString(0));
				}
			}
		}
	}


	/**
	 * lastDate is the end of the last instance: dtend (or dtstart) for single events, none for recurring ones.
	 */
	private static void updateLastDate(SQLiteDatabase db, long eventId)
	{
		db.execSQL("UPDATE Events SET lastDate=CASE WHEN rrule IS NULL AND rdate IS NULL THEN IFNULL(dtend, dtstart) END WHERE _id=" + eventId);
	}


	private void notifyChange(boolean syncAdapter)
	{
		getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null, !syncAdapter);
	}
}
