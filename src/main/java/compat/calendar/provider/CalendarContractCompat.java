package compat.calendar.provider;

import android.net.Uri;
import android.provider.CalendarContract;


/**
 * The tables and columns of the calendar provider ({@link CalendarContract}) under the names the calendar sync code uses. Some names stand
 * for the column that fills their slot in the event projections, see {@link Events}.
 */
public final class CalendarContractCompat
{
	/**
	 * Whether the provider takes {@link CalendarContract#CALLER_IS_SYNCADAPTER} and with it the account of the URI for new events, so
	 * that inserts need no account columns.
	 */
	public final static boolean CALLER_IS_SYNCADAPTER_SUPPORTED = true;


	private CalendarContractCompat()
	{
	}


	/**
	 * The calendars table.
	 */
	public final static class Calendars
	{
		public final static Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
		public final static String ACCOUNT_NAME = CalendarContract.Calendars.ACCOUNT_NAME;
		public final static String ACCOUNT_TYPE = CalendarContract.Calendars.ACCOUNT_TYPE;
		public final static String CALENDAR_TIME_ZONE = CalendarContract.Calendars.CALENDAR_TIME_ZONE;
		public final static String CALENDAR_COLOR = CalendarContract.Calendars.CALENDAR_COLOR;
		public final static String CAL_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
		public final static String CALENDAR_DISPLAY_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
		public final static String CALENDAR_SYNC_EVENTS = CalendarContract.Calendars.SYNC_EVENTS;
		public final static String CALENDAR_ACCESS_LEVEL = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
	}


	/**
	 * The events table.
	 */
	public final static class Events
	{
		public final static Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;

		/**
		 * The master event's Base64 source on exception rows.
		 */
		public final static String SYNC_ID = CalendarContract.Events.ORIGINAL_SYNC_ID;
		public final static String ORIGINAL_SYNC_ID = CalendarContract.Events.ORIGINAL_SYNC_ID;
		public final static String ORIGINAL_ID = CalendarContract.Events.ORIGINAL_ID;

		/**
		 * Not 0 on rows changed on the phone since their last sync: EventEntity gives them sync state 3 (changed) by it.
		 */
		public final static String IS_EXCEPTION = CalendarContract.Events.DIRTY;

		/**
		 * The version (ETag) of the event on the server.
		 */
		public final static String SYNC_DATA = CalendarContract.Events.SYNC_DATA1;
		public final static String DIRTY = CalendarContract.Events.DIRTY;
		public final static String HAS_EXTENDED = CalendarContract.Events.HAS_EXTENDED_PROPERTIES;
		public final static String ACCESS_LEVEL = CalendarContract.Events.ACCESS_LEVEL;

		/**
		 * Busy or free.
		 */
		public final static String VISIBILITY = CalendarContract.Events.AVAILABILITY;

		/**
		 * The slot of the event projections that carries the access level.
		 */
		public final static String MUTATORS_DIRTY = ACCESS_LEVEL;

		/**
		 * The slot of the event projections that carries the availability.
		 */
		public final static String HAS_DATA = VISIBILITY;

		public final static int TRANSPARENCY_OPAQUE = CalendarContract.Events.AVAILABILITY_BUSY;
		public final static int TRANSPARENCY_TRANSPARENT = CalendarContract.Events.AVAILABILITY_FREE;
	}


	/**
	 * The instances of the events in a time range.
	 */
	public final static class Instances
	{
		public final static Uri CONTENT_URI = CalendarContract.Instances.CONTENT_URI;
		public final static String SYNC_ID = Events.SYNC_ID;
	}


	/**
	 * The alarms of the events.
	 */
	public final static class Reminders
	{
		public final static Uri CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;
	}


	/**
	 * The attendees of the events.
	 */
	public final static class Attendees
	{
		public final static Uri CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;
	}


	/**
	 * The extended properties of the events (attachments among them).
	 */
	public final static class ExtendedProperties
	{
		public final static Uri CONTENT_URI = CalendarContract.ExtendedProperties.CONTENT_URI;
	}
}
