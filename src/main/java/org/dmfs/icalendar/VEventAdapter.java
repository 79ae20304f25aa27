package org.dmfs.icalendar;

import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import compat.calendar.common.Duration;
import compat.calendar.provider.CalendarContractCompat;
import org.dmfs.calendarsync.BooleanEntity;
import org.dmfs.calendarsync.LinkedAttachment;
import org.dmfs.calendarsync.ManagedAttachment;
import org.dmfs.calendarsync.TimeEntity;
import org.dmfs.calendarsync.TimeListEntity;
import org.dmfs.calendarsync.VersionedText;
import org.dmfs.calendarsync.VersionedValue;
import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.AlarmEntity;
import org.dmfs.sync.entities.calendar.AttendeeEntity;
import org.dmfs.sync.entities.calendar.SyncBoolValue;
import org.dmfs.sync.entities.calendar.ChildEntity;
import org.dmfs.sync.entities.calendar.SyncIntValue;
import org.dmfs.sync.entities.calendar.SyncTextValue;
import org.dmfs.sync.entities.calendar.SyncTimeListValue;
import org.dmfs.sync.entities.calendar.SyncTimeValue;
import org.dmfs.tools.CertificateCodec;

/**
 * An adapter that exposes a VEvent to the synchronizer.
 */
public class VEventAdapter extends ComponentAdapter implements ChildEntity
{

	private final static String TAG = "org.dmfs.icalendaradapter.VEventAdapter";

	/**
	 * A sentinel time used for cancelled appointments.
	 */
	private static final Time sentinelTime = new Time("UTC");

	public String timezone;

	/**
	 * Whether the event entries have been parsed from the VEvent object.
	 */
	private boolean loaded = false;

	/**
	 * A list to track attendees.
	 */
	private final List<SyncAttendee> attendees = new ArrayList<SyncAttendee>();

	static
	{
		// Parsed once. Comparisons use Time.compare, so a copy with the same instant also matches.
		sentinelTime.parse("19720523T231447Z");
	}

	// the state of this entry
	private int state = 5;

	// the current VCalendar Object that contains the VEvent
	private VCalendar calendar = null;

	// the current VEvent Object
	private VEvent event = null;

	/**
	 * The href of the resource.
	 */
	private String href = null;

	/** The eTag of the resource. */
	private String eTag = null;

	/** Whether markDeleted() has been called. */
	private boolean deleted = false;

	/** Whether entries have changed and need to be written back to the VEvent. */
	private boolean dirty = false;

	/** The organizer of the event, if any */
	public String organizer = null;

	private Time recurrenceId = null;

	private boolean utcMode = false;

	/** A regex pattern to identify a URI which starts with 'MAILTO:' (case-insensitive). */
	private final static Pattern mailtoPattern = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Create an adapter for the given VEvent.
	 * 
	 * @param pCalendar
	 * @param pEvent
	 * @param pHref
	 * @param pEtag
	 * @param status
	 */
	public VEventAdapter(VCalendar pCalendar, VEvent pEvent, String pHref, String pEtag, int status)
	{
		super();
		this.href = pHref;
		this.eTag = pEtag;
		this.calendar = pCalendar;
		this.event = pEvent;
		this.state = status;
	}

	/**
	 * Create a new DAV resource which is inserted through the SyncAdapter
	 * 
	 * @throws Exception
	 */
	public VEventAdapter(SyncEntity pEntity, VCalendar pCalendar) throws Exception
	{
		super();
		if (!this.isCompatible(pEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		// use the key of the entity as href
		this.href = ((ChildEntity) pEntity).getKey();
		this.calendar = pCalendar;

		// create a new event
		if (this.event == null)
		{
			this.event = (VEvent) ComponentRegistry.createComponent("VEVENT", 29);
			this.dirty = true;
		}

		this.calendar.addComponent(this.event);
		// State 6 makes parseEvent skip the new event, so the imported entities stay
		// authoritative.
		this.state = 6;
		copyFrom(pEntity);

	}

	/**
	 * Checks if an allday event "Time" uses valid values. If not it will fix the event to use time 00:00:00 with timezone UTC.
	 * 
	 * @param pTime
	 */
	public static Time fixAllDayEvent(Time pTime)
	{
		if (pTime.allDay)
		{
			if (pTime.hour != 0 || pTime.minute != 0 || pTime.second != 0 || !Time.TIMEZONE_UTC.equals(pTime.timezone))
			{
				Log2.e(TAG, CertificateCodec.join("  ", new String[] {
						"invalid allday event ", "hour:", Integer.toString(pTime.hour), "minute:", Integer.toString(pTime.minute), "seconds:",
						Integer.toString(pTime.second), "tz:", pTime.timezone }));
				// fix the time to use "UTC" time zone and 00:00:00
				if (pTime.hour != 0 || pTime.minute != 0 || pTime.second != 0)
				{
					if (!(Time.TIMEZONE_UTC.equals(pTime.timezone)))
					{
						// allDay is cleared during the switch because an allday Time ignores hour,
						// minute and second. Otherwise the conversion would not account for the
						// time of day.
						pTime.allDay = false;
						Log2.d(TAG, "switching " + pTime.format2445() + " from " + pTime.timezone + " to " + Time.TIMEZONE_UTC);
						pTime.switchTimezone(Time.TIMEZONE_UTC);
						Log2.d(TAG, "time is now " + pTime.format2445());
						pTime.allDay = true;
					}
					if (pTime.hour != 0 || pTime.minute != 0 || pTime.second != 0)
					{
						// round to the next day if the time is in the second half of the day (or exactly 11:15)
						int offset = (pTime.hour + 12 >= 24 || (pTime.hour == 11 && pTime.minute == 15)) ? 1 : 0;
						pTime.hour = 0;
						pTime.minute = 0;
						pTime.second = 0;
						pTime.set(pTime.monthDay + offset, pTime.month, pTime.year);
					}
				}
				pTime.timezone = Time.TIMEZONE_UTC;
				Log2.v(TAG, "fixed allday event " + pTime.format2445());
			}
		}
		return pTime;
	}

	/**
	 * Helper method to process a list of allday exceptions, fixing them if necessary.
	 * 
	 * @param pExceptions
	 */
	private void fixAllDayExceptions(List<Time> pExceptions, String pStartTimeZone)
	{
		for (Time recur : pExceptions)
		{
			if (!recur.allDay)
			{
				if (recur.hour != 0 || recur.minute != 0 || recur.second != 0)
				{
					String savedTimezone = recur.timezone;
					// switch to the timezone of the start to make sure we extract the right day
					recur.switchTimezone(pStartTimeZone);
					if (recur.hour != 0 || recur.minute != 0 || recur.second != 0)
					{
						recur.switchTimezone(Time.TIMEZONE_UTC);
						int offset = (recur.hour + 12 >= 24 || (recur.hour == 11 && recur.minute == 15)) ? 1 : 0;
						recur.hour = 0;
						recur.minute = 0;
						recur.second = 0;
						recur.set(recur.monthDay + offset, recur.month, recur.year);
					}
				}
				recur.allDay = true;
				recur.timezone = Time.TIMEZONE_UTC;
				Log2.v(TAG, "fixed allday exception " + recur.format2445());
			}
		}
	}

	/**
	 * Returns <code>true</code> if an {@link SyncAttendee} is present that is not equal to pEMail and not markedForRemoval.
	 * 
	 * @param pEMail
	 *            a String identifying the attendee that should be ignored.
	 * @return
	 */
	private boolean hasOtherAttendee(String pEMail)
	{
		// Entries in state 4 or marked for removal do not count. A null pEMail always gives false.
		for (SyncAttendee attendee : attendees)
		{
			if (attendee != null && attendee.getSyncState() != 4 && !attendee.markedForRemoval)
			{
				if (pEMail != null && !pEMail.equals(attendee.getEmail()))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean supportsMode(int pMask)
	{
		// True only when pMask sets no bit other than bit 0. For example, 0 and 1 give true, 3
		// gives false.
		return (pMask & 1) == pMask;
	}

	/**
	 * Returns true if the {@link SyncEntity} pEntity is compatible to this adapter
	 * 
	 * @param pEntity
	 *            The {@link SyncEntity} to check
	 * @return
	 */
	protected boolean isCompatible(SyncEntity pEntity)
	{
		return pEntity instanceof ChildEntity;
	}

	/**
	 * Process all changes in this class and write them back into the vCal.
	 */
	@Override
	public boolean prepareSync(Cancellation pCancellation) throws Exception
	{
		if (deleted)
		{
			if (this.calendar != null && this.event != null)
			{
				this.calendar.removeComponent(this.event);
			}
			deleted = false;
			dirty = false;
		}
		else if (this.state == 4)
		{
			// nothing to sync in this state
		}
		else
		{
			// check which properties need to get synced
			for (SyncEntity entity : properties)
			{
				if (entity instanceof SyncAlarm)
				{
					dirty |= (((SyncAlarm) entity).dirty || ((SyncAlarm) entity).markedForRemoval);
				}
				else if (entity instanceof SyncAttendee)
				{
					dirty |= (((SyncAttendee) entity).dirty || ((SyncAttendee) entity).markedForRemoval);
				}
				else if (entity instanceof VersionedText)
				{
					dirty |= ((VersionedText) entity).fromSource;
				}
				else if (entity instanceof VersionedValue)
				{
					dirty |= ((VersionedValue) entity).fromSource;
				}
				else if (entity instanceof BooleanEntity)
				{
					dirty |= ((BooleanEntity) entity).dirty;
				}
				else if (entity instanceof TimeEntity)
				{
					dirty |= ((TimeEntity) entity).dirty;
				}
			}

			if (dirty)
			{
				Log2.v(TAG, "committing VEvent " + href);
				// clear all relevant fields in the event object
				this.event.removeProperties("SUMMARY");
				this.event.removeProperties("DESCRIPTION");
				this.event.removeProperties("CLASS");
				this.event.removeProperties("EXDATE");
				this.event.removeProperties("EXRULE");
				this.event.removeProperties("RDATE");
				this.event.removeProperties("RRULE");
				this.event.removeProperties("DTSTART");
				this.event.removeProperties("DURATION");
				this.event.removeProperties("DTEND");
				this.event.removeProperties("LOCATION");
				this.event.removeProperties("RECURRENCE-ID");
				this.event.removeProperties("STATUS");
				this.event.removeProperties("TRANSP");

				Time start = null;
				Time end = null;
				String duration = null;
				boolean useOrganizer = false;

				// the event's status property
				int status = Events.STATUS_CONFIRMED;
				// the event's visibility (or privacy) property
				int visibility = 0;

				for (SyncEntity entity : properties)
				{
					if (entity instanceof SyncAlarm)
					{
						((SyncAlarm) entity).updateVAlarm();
					}
					else if (entity instanceof SyncAttendee)
					{
						((SyncAttendee) entity).pushToEvent();
					}
					else if (entity instanceof VersionedText)
					{
						VersionedText versionedText = (VersionedText) entity;
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(versionedText.name))
						{
							if (!TextUtils.isEmpty(versionedText.value))
							{
								this.event.addProperty(VEvent.createProperty("", "DESCRIPTION", versionedText.value == null ? "" : versionedText.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(versionedText.name))
						{
							if (!TextUtils.isEmpty(versionedText.value))
							{
								this.event.addProperty(VEvent.createProperty("", "SUMMARY", versionedText.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(versionedText.name))
						{
							if (!TextUtils.isEmpty(versionedText.value))
							{
								if (TextUtils.isEmpty(this.organizer) || !organizer.equals(versionedText.value))
								{
									// when there is a new organizer value, we update the organizer accordingly
									this.organizer = versionedText.value;
									useOrganizer = true;
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(versionedText.name))
						{
							if (!TextUtils.isEmpty(versionedText.value))
							{
								this.event.addProperty(VEvent.createProperty("", "LOCATION", versionedText.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(versionedText.name))
						{
							if (!TextUtils.isEmpty(versionedText.value))
							{
								this.event.addProperty(VEvent.createProperty("", "EXRULE", versionedText.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(versionedText.name))
						{
							duration = versionedText.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(versionedText.name))
						{
							String timezoneValue = versionedText.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(versionedText.name))
						{
							if (!TextUtils.isEmpty(versionedText.value))
							{
								String[] rrules = versionedText.value.toUpperCase(Locale.ENGLISH).split("\n");
								for (String rrule : rrules)
								{
									// Strips the UNTIL that parseEvent appended to unbounded
									// rules. Any other UNTIL value is kept as it is.
									if (rrule.contains(";UNTIL=20370215T172315Z"))
									{
										Log2.d(TAG, "removing #46546 workaround from " + rrule);
										rrule = rrule.replace(";UNTIL=20370215T172315Z", "");
										Log2.d(TAG, new StringBuilder("saving rrule ").append(rrule).toString());
									}
									else if (rrule.contains(";UNTIL=21130215T172315Z"))
									{
										Log2.d(TAG, "removing #46546 workaround from " + rrule);
										rrule = rrule.replace(";UNTIL=21130215T172315Z", "");
										Log2.d(TAG, new StringBuilder("saving rrule ").append(rrule).toString());
									}

									this.event.addProperty(VEvent.createProperty("", "RRULE", rrule));
								}
							}
						}
						versionedText.fromSource = false;
					}
					else if (entity instanceof TimeEntity)
					{
						TimeEntity timeEntity = (TimeEntity) entity;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeEntity.key))
						{
							// fixAllDayEvent returns the same Time it is given, so the UTC switch
							// below also changes the value that DTSTART is written from.
							start = fixAllDayEvent(timeEntity.time);
							if (this.utcMode)
							{
								start.switchTimezone(Time.TIMEZONE_UTC);
							}
							this.event.addProperty(VEvent.createProperty("", "DTSTART", timeEntity.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timeEntity.key))
						{
							end = fixAllDayEvent(timeEntity.time);
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeEntity.key))
						{
							this.recurrenceId = fixAllDayEvent(timeEntity.time);
						}
						timeEntity.dirty = false;
					}
					else if (entity instanceof TimeListEntity)
					{
						TimeListEntity timeListEntity = (TimeListEntity) entity;
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(timeListEntity.key))
						{
							if (timeListEntity.times != null && timeListEntity.times.size() > 0)
							{
								// nothing is added if there are no recurrences
								for (Time time : timeListEntity.times)
								{
									List<Time> times = new ArrayList<Time>();
									times.add(time);
									this.event.addProperty(VEvent.createProperty("", "RDATE", times));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(timeListEntity.key))
						{
							if (timeListEntity.times != null && timeListEntity.times.size() > 0)
							{
								// nothing is added if there are no exceptions
								for (Time time : timeListEntity.times)
								{
									List<Time> times = new ArrayList<Time>();
									times.add(time);
									this.event.addProperty(VEvent.createProperty("", "EXDATE", times));
								}
							}
						}
					}
					else if (entity instanceof BooleanEntity)
					{
						BooleanEntity booleanEntity = (BooleanEntity) entity;
						if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(booleanEntity.key))
						{
							this.needsResync = booleanEntity.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(booleanEntity.key))
						{
							boolean is_orig_allday = booleanEntity.value;
						}

						booleanEntity.dirty = false;
					}
					else if (entity instanceof VersionedValue)
					{
						VersionedValue intValue = (VersionedValue) entity;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(intValue.name))
						{
							String cls = "";
							switch (intValue.version)
							{
								case Events.ACCESS_CONFIDENTIAL:
									cls = "CONFIDENTIAL";
									break;
								case Events.ACCESS_PRIVATE:
									cls = "PRIVATE";
									break;
								case Events.ACCESS_PUBLIC:
									cls = "PUBLIC";
									break;
							}
							// CLASS was removed above, so only the first PRIVACY entity produces a
							// CLASS line. Unknown privacy values write nothing.
							if (!TextUtils.isEmpty(cls) && this.event.getProperties("CLASS").size() == 0)
							{
								this.event.addProperty(VEvent.createProperty("", "CLASS", cls));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(intValue.name))
						{
							status = intValue.version;
							Log2.v(TAG, "event status is " + status);
							String valueString = "";

							switch (status)
							{
								case Events.STATUS_TENTATIVE:
									valueString = "TENTATIVE";
									break;
								case Events.STATUS_CONFIRMED:
								// Value 3 is written as CONFIRMED, the same as STATUS_CONFIRMED.
								case 3:
									valueString = "CONFIRMED";
									break;
								case Events.STATUS_CANCELED:
									valueString = "CANCELLED";
									break;
							}
							if (!TextUtils.isEmpty(valueString))
							{
								this.event.addProperty(VEvent.createProperty("", "STATUS", valueString));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(intValue.name))
						{
							visibility = intValue.version;
							this.event.addProperty(VEvent.createProperty("", "TRANSP", (visibility == CalendarContractCompat.Events.TRANSPARENCY_TRANSPARENT) ? "TRANSPARENT" : "OPAQUE"));
						}
						intValue.fromSource = false;
					}
				}
				// we add TRANSP:TRANSPARENT if the event is cancelled and not already transparent
				if (status == Events.STATUS_CANCELED && visibility != CalendarContractCompat.Events.TRANSPARENCY_TRANSPARENT)
				{
					// setProperty replaces any TRANSP written from VISIBILITY, so a cancelled
					// event always ends up TRANSPARENT.
					this.event.setProperty(VEvent.createProperty("", "TRANSP", "TRANSPARENT"));
				}

				// DURATION takes priority; END is only written when no DURATION entity set a
				// value. The START entity must have been seen in the loop above.
				if (duration != null)
				{
					// adjust duration if necessary
					Duration duration_r = new Duration();
					try
					{
						duration_r.parse(duration, !CalendarSyncAdapter.strictMode);
						duration_r.setSeconds(duration_r.getSeconds());

						if (CalendarSyncAdapter.useEndTime)
						{
							// convert the duration into DTEND
							Time endTime = new Time(start.timezone);
							// For example, a start at 10:00 with PT1H30M gives an end at 11:30 in
							// the start's zone.
							endTime.set(duration_r.addTo(start.toMillis(false)));
							// switchTimezone clears allDay, so the flag is set back and the time
							// zeroed. For example, an allday start on day N with P1D ends at day
							// N+1 00:00 UTC.
							if (start.allDay)
							{
								endTime.switchTimezone(Time.TIMEZONE_UTC);
								// restore allDay to match the start time value
								endTime.allDay = true;
								// the time of an allday value needs to be zero
								endTime.hour = 0;
								endTime.second = 0;
								endTime.minute = 0;
							}
							else if (utcMode)
							{
								endTime.switchTimezone(Time.TIMEZONE_UTC);
							}
							Log2.v(TAG, "created DTEND " + endTime.format2445());

							this.event.addProperty(VEvent.createProperty("", "DTEND", endTime));
						}
						else
						{
							String durationString = duration_r.toString();
							Log2.v(TAG, "recreated duration " + durationString);
							this.event.addProperty(VEvent.createProperty("", "DURATION", durationString));
						}
					}
					catch (ParseException e)
					{
						if (CalendarSyncAdapter.strictMode)
						{
							throw new IllegalArgumentException("can not parse DURATION string in " + href, e);
						}
						// ignore non-fatal issues
						Log2.e(TAG, "can not parse DURATION string in " + href, e);
					}
				}
				else if (end != null)
				{
					if (this.utcMode)
					{
						end.switchTimezone(Time.TIMEZONE_UTC);
					}

					// make sure the end is not before the start
					if (end.before(start))
					{
						end.set(start);
						if (end.allDay)
						{
							end.monthDay++;
							end.yearDay++;
							end.second = 0;
							end.minute = 0;
							end.hour = 0;
						}
						else
						{
							end.hour++;
						}
						end.normalize(true);
					}
					this.event.addProperty(VEvent.createProperty("", "DTEND", end));
				}

				// update timestamp(s)
				Time now = new Time(Time.TIMEZONE_UTC);
				now.setToNow();
				this.event.setProperty(VEvent.createProperty("", "LAST-MODIFIED", now));
				this.event.setProperty(VEvent.createProperty("", "DTSTAMP", now));

				if (CalendarSyncAdapter.syncAttendees && (useOrganizer || this.event.getProperties("ORGANIZER").size() == 0)
						&& hasOtherAttendee(this.organizer))
				{
					// hasOtherAttendee(null) is always false, so this.organizer is non-null here.
					// A value containing '@' is written as a mailto: URI.
					String organizer = (this.organizer).contains("@") ? "mailto:" + this.organizer : this.organizer;
					Log2.v(TAG, "saving organizer: mailto:" + organizer);
					VCalendarEntity organizerProperty = VEvent.createProperty("", "ORGANIZER", organizer);
					// the value of an organizer is a URI, an email address gets the mailto scheme
					this.event.setProperty(organizerProperty);

					if (CalendarSyncAdapter.useEndTime && this.organizer.contains("@"))
					{
						// also add the plain email address as parameter
						organizerProperty.setParameter("EMAIL", this.organizer);
					}
				}
				else if (CalendarSyncAdapter.syncAttendees && this.event.getProperties("ATTENDEE").size() == 1 && !hasOtherAttendee(organizer))
				{
					// when the attendee list contains a single entry only, remove the entry
					this.event.removeProperties("ATTENDEE");
				}

				// new events get a CREATED time stamp, existing events get an increased SEQUENCE number
				if (this.href == null)
				{
					this.event.setProperty(VEvent.createProperty("", "CREATED", now));
				}
				else
				{
					// A missing or unparsable SEQUENCE counts as 0, so the next value written is
					// 1. Nothing is written in useEndTime mode.
					PropertyWrapper sequence = this.event.getProperty("SEQUENCE");
					int sequenceNumber = 0;
					if (sequence != null)
					{
						try
						{
							sequenceNumber = Integer.parseInt(((TextEntity) sequence).getValue());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					if (!CalendarSyncAdapter.useEndTime)
					{
						this.event.setProperty(VEvent.createProperty("", "SEQUENCE", Integer.toString(sequenceNumber + 1)));
					}
				}

				// Event is an exception. Set the RECURRENCE-ID.
				if (isException() && this.recurrenceId != null)
				{
					// RECURRENCE-ID is always written in UTC.
					if (!recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
					{
						recurrenceId.switchTimezone(Time.TIMEZONE_UTC);
					}

					this.event.setProperty(VEvent.createProperty("", "RECURRENCE-ID", this.recurrenceId));

					// The sentinel is only an internal marker set by parseEvent for cancelled
					// single events. It is set above and removed right away, so the stored event
					// keeps no RECURRENCE-ID.
					if (Time.compare(recurrenceId, sentinelTime) == 0)
					{
						// remove the sentinel recurrence id again
						this.event.removeProperties("RECURRENCE-ID");
					}
				}

				// mark as DIRTY
				this.state = 6;
			}
		}

		// dirty is reset on every call. The result reports whether this pass produced changes or
		// the entry was already marked 6. In the deleted branch dirty is cleared first, so only
		// the state decides there.
		boolean result = dirty || this.state == 6;
		dirty = false;

		return result;
	}

	/**
	 * Get the TimeZoneId for the VCalComponent.
	 * 
	 * @return The ID of the timezone that the event should use. Null if the event is set to allday.
	 */
	@Override
	public String getTimezoneId()
	{
		String unknownTimezone = null;
		for (SyncEntity entity : properties)
		{
			if (entity instanceof VersionedText)
			{
				VersionedText versionedText = (VersionedText) entity;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(versionedText.name))
				{
					unknownTimezone = versionedText.value;
				}
			}
			else if (entity instanceof BooleanEntity)
			{
				BooleanEntity booleanEntity = (BooleanEntity) entity;
				// An IS_ALLDAY entity that is true returns null wherever it appears in the list.
				// Otherwise the last TIMEZONE value wins.
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(booleanEntity.key) && booleanEntity.value)
				{
					// whole event is allday, don't set timezone
					return null;
				}
			}
		}
		return unknownTimezone;
	}

	/**
	 * Set the unique ID of the entity. This is the uid of the VEvent.
	 * 
	 * @param pUid
	 * @throws EntityNotFoundException
	 */
	@Override
	public void setUid(String pUid) throws EntityNotFoundException
	{
		if (this.event != null)
		{
			this.event.setProperty(VEvent.createProperty("", "UID", pUid));
			this.uid = pUid;
		}
	}

	/**
	 * Insert all entities of another entity into this entity.
	 * 
	 * @param pSceEntity
	 *            The {@link SyncEntity} to merge.
	 * @throws Exception
	 */
	@Override
	public void copyFrom(SyncEntity pSceEntity) throws Exception
	{
		if (!(pSceEntity instanceof ChildEntity))
			throw new IOException("incompatible syncclass");
		// Marked dirty even when the source yields no entities.
		dirty = true;
		for (SyncEntity entity : ((SyncEndpoint) pSceEntity).loadEntities())
		{
			insertEntity(entity);
		}
	}

	@Override
	public boolean hasFeature(int pFeatures)
	{
		// True only when pFeatures uses nothing outside bits 0 and 2. For example, 5, 4, 1 and 0
		// give true, 2 gives false.
		return (pFeatures & 5) == pFeatures;
	}

	@Override
	public boolean matches(SyncEntity pSceEntity) throws Exception
	{
		// Matches only an entity in state 1 with the same key and an identifier equal to this
		// eTag.
		return pSceEntity.getSyncState() == 1 && this.matchesIdentifier(pSceEntity)
				&& TextUtils.equals(this.eTag, ((ChildEntity) pSceEntity).getIdentifier());
	}

	@Override
	public SyncEntity[] loadEntities() throws Exception
	{
		parseEvent();
		return properties.toArray(new SyncEntity[properties.size()]);
	}

	@Override
	public String getKey() throws Exception
	{
		if (isException())
		{
			// For example, "a.ics" with a recurrence id at 1400000000000 ms gives
			// "a.ics@1400000000000". isException() parses the event first.
			return href + '@' + recurrenceId.toMillis(false);
		}
		else
		{
			return href;
		}
	}

	@Override
	public boolean matchesIdentifier(SyncEntity pSceEntity) throws Exception
	{
		return isCompatible(pSceEntity) && TextUtils.equals(getKey(), pSceEntity.getKey());
	}

	@Override
	public int getSyncState()
	{
		return state;
	}

	@Override
	public SyncEntity insertEntity(SyncEntity entity) throws Exception
	{
		SyncEntity newEntity = null;

		if (entity instanceof AlarmEntity)
		{
			// alarms are not added to the attendee list
			newEntity = new SyncAlarm(entity, event);
			properties.add(newEntity);
		}
		else if (entity instanceof AttendeeEntity)
		{
			newEntity = new SyncAttendee(entity, event);
			properties.add(newEntity);
			attendees.add((SyncAttendee) newEntity);
		}
		else if (entity instanceof SyncBoolValue)
		{
			newEntity = new BooleanEntity(entity);
			properties.add(newEntity);
		}
		else if (entity instanceof SyncTimeValue)
		{
			newEntity = new TimeEntity(entity);
			properties.add(newEntity);
		}
		else if (entity instanceof SyncTextValue)
		{
			newEntity = new VersionedText(entity);
			properties.add(newEntity);
		}
		else if (entity instanceof SyncTimeListValue)
		{
			newEntity = new TimeListEntity(entity);
			properties.add(newEntity);
		}
		else if (entity instanceof SyncIntValue)
		{
			newEntity = new VersionedValue(entity);
			properties.add(newEntity);
		}

		if (newEntity != null)
		{
			dirty = true;
		}

		return newEntity;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity pReference) throws Exception
	{
		for (SyncEntity entity : properties)
		{
			if (entity.matchesIdentifier(pReference))
			{
				return entity;
			}
		}
		return null;
	}

	@Override
	public String getDescription()
	{
		try
		{
			if (isException())
			{
				Log2.v(TAG, "VEvent " + href + '@' + recurrenceId.toMillis(false));
				return href + '@' + recurrenceId.toMillis(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return href;
	}

	@Override
	public void removeEntity(SyncEntity pScEntity)
	{
		// Alarms and attendees stay in properties and are only marked. prepareSync then sees
		// markedForRemoval and updates the VEvent. Other entities are dropped at once.
		if (properties.contains(pScEntity))
		{
			if (pScEntity instanceof SyncAlarm)
			{
				((SyncAlarm) pScEntity).markForRemoval();
			}
			else if (pScEntity instanceof SyncAttendee)
			{
				((SyncAttendee) pScEntity).markForRemoval();
				attendees.remove(pScEntity);
			}
			else
			{
				properties.remove(pScEntity);
			}
		}
		// Any non-null argument marks the adapter dirty, even one that was not in properties.
		dirty |= pScEntity != null;
	}

	@Override
	public boolean markSynced()
	{
		// When complete, the VEvent and VCalendar references are released. After that, parseEvent
		// and setUid do nothing, and prepareSync cannot remove the component.
		boolean complete = !deleted && !dirty && state != 6;

		for (SyncEntity entry : properties)
		{
			complete &= entry.markSynced();
		}

		if (complete)
		{
			event = null;
			calendar = null;
		}

		return complete;
	}

	@Override
	public boolean isException() throws Exception
	{
		parseEvent();
		// True only for exceptions and for cancelled single events that received the sentinel.
		return recurrenceId != null;
	}

	@Override
	public String getOriginalSource()
	{
		return this.href;
	}

	@Override
	public void flush()
	{
		if (!dirty)
		{
			// State 1 is only set when no changes are pending.
			this.state = 1;
		}
	}

	@Override
	public void applyChanges(List<SyncEntity> pChanges)
	{
	}

	@Override
	public void storeState(String pKey, String pState)
	{
	}

	@Override
	public String getHashFor(String pKey)
	{
		return null;
	}

	@Override
	public String getIdentifier()
	{
		return this.eTag;
	}

	/**
	 * Parse the {@link VEvent} this adapter is based on into the {@link #properties}. It is called lazily, that is when {@link #loadEntities()} is called first.
	 * <p>
	 * Note, that only ever one time is parsed. If more parsing is needed, {@link #loaded} needs to be set to <code>false</code>.
	 * </p>
	 * 
	 * @throws Exception
	 */
	public void parseEvent() throws Exception
	{
		// Parsing runs at most once. It is skipped for state 6, where the entities built locally
		// are the ones that count, and after markSynced() has released the event.
		if (this.event == null || this.state == 6 || this.loaded)
		{
			return;
		}

		if (TextUtils.isEmpty(eTag))
		{
			// Without a per-resource eTag, the calendar's eTag is used.
			eTag = calendar.getEtag();
		}

		// loaded is set before parsing starts, so a second call returns early even if the first
		// one threw.
		loaded = true;
		this.attendees.clear();

		Time dtstart = null;
		Time dtend = null;
		List<Time> exDates = null;
		List<Time> rDates = null;
		List<String> rRules = null;

		// flag that signals whether a DTSTART property is present
		boolean hasDtStart = false;

		// the event's status property
		int status = Events.STATUS_CONFIRMED; // default to confirmed status
		// the event's visibility (or privacy) property
		int visibility = Events.ACCESS_DEFAULT; // default to default

		// process properties of the VEvent object
		for (PropertyWrapper line : this.event.getAllProperties())
		{
			if ("DTSTART".equalsIgnoreCase(line.getName()))
			{
				dtstart = ((DateTimeEntity) line).getValue();
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtstart);
				needsResync = dtstart.allDay;
				addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", needsResync);
				timezone = dtstart.timezone;
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
				hasDtStart = true;
			}
			else if ("DTEND".equalsIgnoreCase(line.getName()))
			{
				dtend = ((DateTimeEntity) line).getValue();
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", dtend);
			}
			else if ("DURATION".equalsIgnoreCase(line.getName()))
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", new String(((TextEntity) line).getValue()));
			}
			else if ("DESCRIPTION".equalsIgnoreCase(line.getName()))
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) line).getValue()));
			}
			else if ("UID".equalsIgnoreCase(line.getName()))
			{
				this.uid = new String(((TextEntity) line).getValue());
			}
			else if ("EXDATE".equalsIgnoreCase(line.getName()))
			{
				if (exDates == null)
				{
					exDates = new ArrayList<Time>();
				}
				// combine all exception time entries into a single time list
				exDates.addAll(((DateTimeListEntity) line).getValue());
			}
			else if ("RECURRENCE-ID".equalsIgnoreCase(line.getName()))
			{
				this.recurrenceId = ((DateTimeEntity) line).getValue();
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
			}
			else if ("SUMMARY".equalsIgnoreCase(line.getName()))
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) line).getValue()));
			}
			else if ("RRULE".equalsIgnoreCase(line.getName()))
			{
				String rruleString = new String(((UnescapedTextEntity) line).getValue().replaceAll(" ", ""));

				// "RRULE:" is six characters, so substring(6) leaves only the rule parts.
				if (rruleString.startsWith("RRULE:"))
				{
					rruleString = rruleString.substring(6);
				}

				try
				{
					// Rules are parsed and stored again through toString(), so the entity holds
					// the parser's form, not the raw text. In strict mode an invalid rule aborts
					// parsing; otherwise it is skipped.
					RecurrenceRule rrule = new RecurrenceRule(rruleString, CalendarSyncAdapter.strictMode ? RecurrenceRule.RfcMode.RFC5545_STRICT
							: RecurrenceRule.RfcMode.RFC2445_LAX);
					rrule.setWeekStart(rrule.getWeekStart(), true);
					if (rRules == null)
					{
						rRules = new ArrayList<String>();
					}
					rRules.add(rrule.toString());
				}
				catch (InvalidRecurrenceRuleException e)
				{
					if (CalendarSyncAdapter.strictMode)
					{
						throw new SyncException("invalid RRULE '" + rruleString + "' in '" + href + "'", e);
					}
					// ignore non-fatal issues
					Log2.v(TAG, "skipping invalid RRULE '" + rruleString + "' in '" + href + "'");
				}
			}
			else if ("RDATE".equalsIgnoreCase(line.getName()))
			{
				if (rDates == null)
				{
					rDates = new ArrayList<Time>();
				}
				// combine all recurrence date entries into a single time list
				rDates.addAll(((DateTimeListEntity) line).getValue());
			}
			else if ("EXRULE".equalsIgnoreCase(line.getName()))
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", new String(((UnescapedTextEntity) line).getValue()));
			}
			else if ("LOCATION".equalsIgnoreCase(line.getName()))
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) line).getValue()));
			}
			else if ("ORGANIZER".equalsIgnoreCase(line.getName()))
			{
				// If the property contains an EMAIL param, then we read that. A 'mailto:' prefix is removed.
				TextEntity organizerProperty = (TextEntity) line;
				// An EMAIL parameter wins over the property value, and a mailto: prefix in any
				// case is then stripped. For example, "MAILTO:x" becomes "x".
				this.organizer = new String(organizerProperty.getValue());
				String email = organizerProperty.getParameter("EMAIL");
				if (!TextUtils.isEmpty(email))
				{
					this.organizer = email;
				}
				Matcher matcher = mailtoPattern.matcher(this.organizer);
				if (matcher.find())
				{
					this.organizer = matcher.group(1);
				}
				Log2.v(TAG, "loaded organizer: " + this.organizer);
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", this.organizer);
			}
			else if ("TRANSP".equalsIgnoreCase(line.getName()))
			{
				addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY",
						"TRANSPARENT".equalsIgnoreCase(((TextEntity) line).getValue()) ? CalendarContractCompat.Events.TRANSPARENCY_TRANSPARENT : CalendarContractCompat.Events.TRANSPARENCY_OPAQUE);
			}
			else if ("CLASS".equalsIgnoreCase(line.getName()))
			{
				TextEntity classProperty = (TextEntity) line;
				// An unrecognised CLASS value keeps the previous visibility, which starts as
				// ACCESS_DEFAULT.
				if ("PRIVATE".equalsIgnoreCase(classProperty.getValue()))
				{
					visibility = Events.ACCESS_PRIVATE;
				}
				else if ("PUBLIC".equalsIgnoreCase(classProperty.getValue()))
				{
					visibility = Events.ACCESS_PUBLIC;
				}
				else if ("CONFIDENTIAL".equalsIgnoreCase(classProperty.getValue()))
				{
					visibility = Events.ACCESS_CONFIDENTIAL;
				}
				addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", visibility);
			}
			else if ("STATUS".equalsIgnoreCase(line.getName()))
			{
				TextEntity statusProperty = (TextEntity) line;
				// An unrecognised STATUS value keeps the previous status, which starts as
				// confirmed.
				if ("TENTATIVE".equalsIgnoreCase(statusProperty.getValue()))
				{
					status = Events.STATUS_TENTATIVE;
				}
				else if ("CONFIRMED".equalsIgnoreCase(statusProperty.getValue()))
				{
					status = Events.STATUS_CONFIRMED;
				}
				else if ("CANCELLED".equalsIgnoreCase(statusProperty.getValue()))
				{
					status = Events.STATUS_CANCELED;
				}
				addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
			}
			else if ("ATTENDEE".equalsIgnoreCase(line.getName()) && CalendarSyncAdapter.syncAttendees)
			{
				SyncAttendee attendee = new SyncAttendee(this.event, line, state);
				properties.add(attendee);
				attendees.add(attendee);
			}
			else if ("ATTACH".equalsIgnoreCase(line.getName()))
			{
				try
				{
					// Attachments are tried as managed first, then as linked. If both constructors
					// reject the line, it is logged and dropped.
					ManagedAttachment managedAttachment = new ManagedAttachment(line);
					properties.add(managedAttachment);
				}
				catch (IllegalArgumentException e)
				{
					try
					{
						LinkedAttachment linkedAttachment = new LinkedAttachment(line);
						properties.add(linkedAttachment);
					}
					catch (IllegalArgumentException e2)
					{
						Log2.e(TAG, "could not instanciate attachment", e);
					}
				}
			}
			else if ("UID".equalsIgnoreCase(line.getName()))
			{
				uid = new String(((TextEntity) line).getValue());
			}
		}
		if (!hasDtStart)
		{
			// DTSTART is mandatory. Abort if it's not present.
			throw new Exception("invalid event or exception found in " + href);
		}

		// EXDATE and RDATE fixing waits until after the loop. Properties come in any order, so the
		// allday flag from DTSTART is only certain once every line has been read.
		if (exDates != null)
		{
			if (needsResync)
			{
				// make sure allday event exceptions are sane before we add them
				fixAllDayExceptions(exDates, dtstart.timezone);
			}
			addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exDates);
		}

		if (rDates != null && rRules != null)
		{
			Log2.i(TAG, "Workaround for Android issue #46546 triggered");

			// add an UNTIL part to all unlimited rules
			int ruleCount = rRules.size();
			for (int i = 0; i < ruleCount; ++i)
			{
				String rruleString = rRules.get(i).toUpperCase(Locale.ENGLISH);
				if (!rruleString.contains(";COUNT=") && !rruleString.contains(";UNTIL="))
				{
					// Unbounded rules (no COUNT and no UNTIL) get this fixed UNTIL appended only
					// when RDATEs are present too. prepareSync strips exactly this suffix again,
					// so it is never written back to the server. Both literals must stay
					// identical.
					rRules.set(i, rruleString + ";UNTIL=20370215T172315Z");
					Log2.d(TAG, "changed RRULE " + rruleString + " to " + rRules.get(i));
				}
			}
		}

		// Exceptions, which have a RECURRENCE-ID, never expose RDATE or RRULE entities.
		if (recurrenceId == null)
		{
			// recurrence dates and rules are only added to events that are not exceptions
			if (rDates != null)
			{
				if (needsResync)
				{
					// make sure allday recurrence dates are sane before we add them.
					fixAllDayExceptions(rDates, dtstart.timezone);
				}
				// add recurrence dates
				addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rDates);
			}
			if (rRules != null)
			{
				// add recurrence rules
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", CertificateCodec.join("\n", rRules));
			}
		}

		// if the event has no recurrences, its status is CANCELLED and no RECURRENCE_ID is present, use the sentinel time as the event's RECURRENCE_ID
		if (recurrenceId == null && rRules == null && rDates == null && status == Events.STATUS_CANCELED)
		{

			// A cancelled, non-recurring event without RECURRENCE-ID gets the sentinel. With it,
			// isException() returns true and getKey() builds an href@millis key as for an
			// exception. prepareSync removes the sentinel before writing, so it never reaches the
			// VEvent.
			recurrenceId = sentinelTime;
			addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
			addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
		}

		Set<Component> components = event.getComponents(VAlarm.class);
		if (components != null)
		{
			SyncAlarm syncAlarm = null;
			for (Component component : components)
			{
				try
				{
					// Alarms are given the start and end in millis. Without DTEND, the start is
					// used for both.
					syncAlarm = new SyncAlarm(event, (VAlarm) component, state, dtstart.toMillis(false), (dtend != null) ? dtend.toMillis(false)
							: dtstart.toMillis(false));
					properties.add(syncAlarm);
				}
				catch (IllegalArgumentException e)
				{
					Log2.e(TAG, "skipping invalid alarm: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public String getSyncData2()
	{
		return this.uid;
	}

	public void markDeleted()
	{
		// The component is only removed from the calendar in prepareSync.
		this.deleted = true;
		this.dirty = true;
	}

	/**
	 * Make sure the recurrence id of an exception is correct.
	 */
	public void fixRecurrenceId()
	{
		if (recurrenceId != null)
		{
			Log2.v(TAG, "original recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString() + "  " + recurrenceId.timezone);
			// add the IS_ORIG_ALLDAY
			addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);

			// A timed recurrence id in a non-UTC zone keeps its local date, and its time is
			// dropped. clear("UTC") plus set(day, month, year) turns it into an allday UTC date.
			if (!recurrenceId.allDay && recurrenceId.timezone != null && !recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
			{
				int month = recurrenceId.month;
				int monthDay = recurrenceId.monthDay;
				int year = recurrenceId.year;
				recurrenceId.clear("UTC");
				recurrenceId.set(monthDay, month, year);
				Log2.v(TAG, "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
			}
			else if (!recurrenceId.allDay && (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0))
			{
				int month = recurrenceId.month;
				int monthDay = recurrenceId.monthDay;
				int hour = recurrenceId.hour;
				// Only hours after 12 round up, so 13:00 moves to the next day while 12:00 stays.
				// normalize(false) resolves a day past the month end.
				int offset = (hour > 12) ? 1 : 0;
				int year = recurrenceId.year;
				recurrenceId.clear("UTC");
				recurrenceId.set(monthDay + offset, month, year);
				// re-sync all properties of the time instance
				recurrenceId.normalize(false);
				Log2.v(TAG, "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
			}
			else if (!recurrenceId.allDay && (recurrenceId.hour == 0 && recurrenceId.minute == 0 && recurrenceId.second == 0))
			{
				recurrenceId.allDay = true;
			}
		}
	}

}
