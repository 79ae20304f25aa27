/*
 * Checks that an event written with EventWriter and a reminder built with AlarmOperations go
 * through one BatchOperations batch into the stub calendar provider. The reminder gets its event
 * only through the writer's back reference, so the order is: write the event, commit it, then
 * build and commit the alarm before the batch runs. After execute, the event row is read back for
 * its sync id, sync data and dirty flag, and the reminder for its event id and minutes.
 */
package org.dmfs.calendarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Base64;

import compat.calendar.provider.CalendarContractCompat;
import org.dmfs.contacts.BatchOperations;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CalendarProvider;


/**
 * An event the sync writes and its alarm reach the calendar provider in one batch, under the columns the event loaders read back.
 */
@RunWith(RobolectricTestRunner.class)
public class EventWriterTest
{
	@Test
	public void testNewEventWithAlarm() throws Exception
	{
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The calendar is inserted as a sync adapter, and the URI also names account "a" of type
		// "t", the same pair the writer and alarms use below.
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "a").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "t")
			.build();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "a");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "t");
		long calendarId = ContentUris.parseId(resolver.insert(calendars, values));

		BatchOperations batch = new BatchOperations(resolver, CalendarContract.AUTHORITY);
		EventWriter writer = new EventWriter("a", "t", "http://127.0.0.1/c/e.ics", calendarId, batch);
		// The etag given here is what the event's SYNC_DATA column holds after the batch, as the
		// assertions below check.
		writer.insertOperation("http://127.0.0.1/c/e.ics", "etag-1", false).withValue("title", "Meeting");
		writer.commit();
		// The event id is passed as -1 because the event has no row yet; the back reference set
		// next ties the reminder to it.
		AlarmOperations alarms = new AlarmOperations("a", "t", -1L, batch);
		alarms.setEventBackReference(writer.getBackRef());
		alarms.buildInsert(15, CalendarContract.Reminders.METHOD_ALERT);
		alarms.commit();
		assertTrue(batch.execute());

		Cursor event = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { "_id", "_sync_id", CalendarContractCompat.Events.SYNC_DATA,
			CalendarContractCompat.Events.DIRTY }, "title=?", new String[] { "Meeting" }, null);
		assertTrue(event.moveToFirst());
		// _sync_id holds the event URL as URL-safe Base64 without line wraps, so it is decoded
		// before it is compared with the URL given to the writer.
		assertEquals("http://127.0.0.1/c/e.ics", new String(Base64.decode(event.getString(1), Base64.URL_SAFE | Base64.NO_WRAP)));
		assertEquals("etag-1", event.getString(2));
		// An event written by the sync is expected not to be marked dirty.
		assertEquals(0, event.getInt(3));
		long eventId = event.getLong(0);
		event.close();

		Cursor reminder = resolver.query(CalendarContract.Reminders.CONTENT_URI, new String[] { "event_id", "minutes" }, null, null, null);
		assertTrue(reminder.moveToFirst());
		// Equal ids show that the back reference was resolved to the event's new row when the
		// batch ran.
		assertEquals(eventId, reminder.getLong(0));
		assertEquals(15, reminder.getInt(1));
		reminder.close();
	}
}
