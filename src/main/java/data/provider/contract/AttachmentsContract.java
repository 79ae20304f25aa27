package data.provider.contract;

import android.net.Uri;
import android.provider.CalendarContract;

import compat.calendar.provider.CalendarContractCompat;


/**
 * The calendar provider's tables that the calendar settings and the attachment screens read, under the names these screens use. The
 * values are those of {@link CalendarContractCompat}.
 */
public final class AttachmentsContract
{
	private AttachmentsContract()
	{
	}


	/**
	 * The calendars table.
	 */
	public final static class CalendarColumns
	{
		public final static Uri CONTENT_URI = CalendarContractCompat.Calendars.CONTENT_URI;
		public final static String ACCOUNT_NAME = CalendarContractCompat.Calendars.ACCOUNT_NAME;
		public final static String ACCOUNT_TYPE = CalendarContractCompat.Calendars.ACCOUNT_TYPE;
		public final static String CALENDAR_DISPLAY_NAME = CalendarContractCompat.Calendars.CALENDAR_DISPLAY_NAME;
		public final static String CALENDAR_COLOR = CalendarContractCompat.Calendars.CALENDAR_COLOR;
		public final static String VISIBLE = CalendarContract.Calendars.VISIBLE;
	}


	/**
	 * The extended properties of the events, among them the attachments.
	 */
	public final static class ExtendedProperties
	{
		public final static Uri CONTENT_URI = CalendarContractCompat.ExtendedProperties.CONTENT_URI;
	}
}
