/*
 * Wraps one VALARM inside a VEVENT so the sync layer can treat it as an AlarmEntity, reduced to an
 * action code and a lead time in minutes. One constructor reads ACTION and TRIGGER from an
 * existing alarm. The other copies another AlarmEntity and starts in state 6 with no alarm
 * attached. updateVAlarm writes the pending change back into the event: it removes the alarm when
 * marked, or rebuilds its TRIGGER and ACTION when dirty or new. Identity is the key built from
 * action and minutes, and markSynced drops the event and alarm references once nothing is pending.
 */
package org.dmfs.icalendar;

import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.UUID;

import compat.calendar.common.Duration;

import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.ComponentNotAllowedException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.AlarmEntity;
import org.dmfs.values.ValueException;

/**
 * A decorator class which enables a VALARM of a VEVENT to behave like an AlarmEntity
 * 
 */

public class SyncAlarm implements AlarmEntity
{

	private VEvent event;
	private VAlarm alarm;
	/**
	 * Set by markForRemoval, read and cleared by updateVAlarm, and blocks markSynced while set.
	 */
	public boolean markedForRemoval = false;
	/**
	 * Public and never set to true inside this class; updateVAlarm rewrites an existing, non-new
	 * alarm only while it is true.
	 */
	public boolean dirty = false;
	private int syncState;

	// -1: none, 1: display, 2: email
	private int action;
	/**
	 * Minutes before the event start; both parse branches and updateVAlarm treat positive values
	 * as earlier than the start.
	 */
	private int triggerMinutes;

	public SyncAlarm(VEvent event, VAlarm existingAlarm, int syncState, long eventStart, long eventDuration) throws ParseException, PropertyException, ValueException
	{
		alarm = existingAlarm;
		this.event = event;
		this.syncState = syncState;

		// Stays 0 when the alarm has no ACTION property; updateVAlarm writes 0 back as DISPLAY.
		action = 0;

		for (PropertyWrapper prop : existingAlarm.getAllProperties())
		{
			if ("ACTION".equalsIgnoreCase(prop.getName()))
			{
				String action = ((TextEntity) prop).getValue();
				// AUDIO, DISPLAY, PROCEDURE and any unknown value all collapse to 1, so only NONE
				// and EMAIL keep distinct codes.
				if ("AUDIO".equalsIgnoreCase(action))
				{
					this.action = 1;
				}
				else if ("EMAIL".equalsIgnoreCase(action))
				{
					this.action = 2;
				}
				else if ("DISPLAY".equalsIgnoreCase(action))
				{
					this.action = 1;
				}
				else if ("PROCEDURE".equalsIgnoreCase(action))
				{
					this.action = 1;
				}
				else if ("NONE".equalsIgnoreCase(action))
				{
					this.action = -1;
				}
				else
				{
					this.action = 1;
				}
			}
			else if ("TRIGGER".equalsIgnoreCase(prop.getName()))
			{
				long trigger;
				long factor;
				String value = new String(((org.dmfs.mimedir.icalendar.TextEntity) prop).getValue());
				// A value containing P is read as a duration relative to the event; anything else
				// is parsed as a date-time.
				if (value.contains("P"))
				{
					// its a relative time
					Duration duration = new Duration();
					duration.parse(value, true);
					trigger = duration.toMillis();
					// Dividing by -60000 turns a negative lead such as -900000 ms into 15 minutes.
					factor = -60000;
				}
				else
				{
					// absolute time
					Time tm = new Time(Time.getCurrentTimezone());
					tm.parse(value);
					// Turns the absolute time into a lead: a trigger 30 minutes before eventStart
					// gives 1800000 ms, which divided by 60000 is 30.
					trigger = eventStart - tm.toMillis(false);
					factor = 60000;
				}

				// Integer division truncates toward zero, so a 90-second lead becomes 1 minute.
				this.triggerMinutes = (int) (trigger / factor);

			}
		}
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + triggerMinutes + "   " + action);
	}

	public SyncAlarm(SyncEntity entity, VEvent event) throws IOException
	{
		if (!isSyncClass(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		// State 6 marks an entity not yet in the event; updateVAlarm creates the VALARM for it.
		syncState = 6;
		this.event = event;
		copyFrom(entity);
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + triggerMinutes + "   " + action);
	}

	@Override
	public String getIdentifier()
	{
		return null;
	}

	@Override
	public String getHashFor(String key)
	{
		return null;
	}

	@Override
	public boolean supportsMode(int value)
	{
		// True only for value 0, since 0 & value is always 0.
		return (0 & value) == value;
	}

	protected boolean isSyncClass(SyncEntity entity)
	{
		return (entity instanceof AlarmEntity);
	}

	@Override
	public int getMethod()
	{
		return action;
	}

	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (isSyncClass(entity))
		{
			AlarmEntity alarmEntity = (AlarmEntity) entity;
			action = alarmEntity.getMethod();
			triggerMinutes = alarmEntity.getMinutes();
		}
	}

	@Override
	public int getMinutes()
	{
		return triggerMinutes;
	}

	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// matchesIdentifier checks the type first, so the cast only runs on an AlarmEntity.
		return (matchesIdentifier(entity) && (((AlarmEntity) entity).getMethod() == action));
	}

	@Override
	public String getKey()
	{
		// Action 1 with 15 minutes yields the key ending in 1x15, so two alarms with equal action
		// and lead share a key.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(action) + "x" + Integer.toString(triggerMinutes);
	}

	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isSyncClass(entity) && getKey().equals(entity.getKey());
	}

	@Override
	public int getSyncState()
	{
		return syncState;
	}

	@Override
	public boolean markSynced()
	{
		// Keeps the references while a change is pending so updateVAlarm can still write it.
		if (!dirty && syncState != 6 && !markedForRemoval)
		{
			alarm = null;
			event = null;
			return true;
		}
		return false;
	}

	public boolean updateVAlarm() throws InstantiationException, ComponentNotAllowedException, EntityNotFoundException, ParameterException
	{

		if (markedForRemoval)
		{
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + triggerMinutes);
			if (event != null && alarm != null)
			{
				event.removeComponent(alarm);
			}
			// Returns true even when no event or alarm was held, so the removal counts as done.
			markedForRemoval = false;
			return true;
		}
		else if ((dirty || syncState == 6) && event != null)
		{
			// With the global switch on, a zero-minute alarm is neither written nor marked clean.
			if (CalendarSyncAdapter.skipZeroMinuteAlarms && triggerMinutes == 0)
			{
				return false;
			}

			// Returns without clearing dirty or the state, so these codes stay pending.
			if (action == 2 || action == 3)
			{
				// these actions are not synced
				return false;
			}
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + triggerMinutes);
			// A new entity has no VALARM yet; one is created and attached before its properties
			// are set.
			if (alarm == null)
			{
				alarm = (VAlarm) ComponentRegistry.createComponent("VALARM", 29);
				event.addComponent(alarm);
			}
			// Clears all old TRIGGER properties before the relative one is added below.
			for (PropertyWrapper property : alarm.getProperties("TRIGGER"))
			{
				alarm.removeProperty(property);
			}

			Duration duration = new Duration();
			// 15 minutes becomes -900000 ms, a lead before the start; 60L keeps the product in
			// long arithmetic.
			duration.fromMillis(triggerMinutes * 60L * -1000);

			TextEntity trigger = (TextEntity) VAlarm.createProperty("", "TRIGGER", duration.toString());
			trigger.setParameter("VALUE", "DURATION");
			alarm.addProperty(trigger);

			switch (action)
			{
				// NONE also gets a fixed absolute DATE-TIME TRIGGER and the X-APPLE-DEFAULT-ALARM
				// flag.
				case -1:
				{
					// add action none
					PropertyWrapper none = VAlarm.createProperty("", "ACTION", "NONE");
					alarm.setProperty(none);

					TextEntity birthAlarm = (TextEntity) VAlarm.createProperty("", "TRIGGER", "19760401T005545Z");
					birthAlarm.setParameter("VALUE", "DATE-TIME");
					alarm.setProperty(birthAlarm);

					alarm.setProperty(VAlarm.createProperty("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
					break;
				}
				case 0:
				case 1:
				{
					alarm.setProperty(VAlarm.createProperty("", "ACTION", "DISPLAY"));
					break;
				}
				// Any other code leaves whatever ACTION the alarm already had.
				default:
					break;
			}

			if (alarm.getProperties("DESCRIPTION").size() == 0)
			{
				alarm.addProperty(VAlarm.createProperty("", "DESCRIPTION", "Default Event Notification"));
			}

			// An existing alarm UID is kept; a random one is added only when missing.
			if (alarm.getProperties("X-WR-ALARMUID").size() == 0)
			{
				alarm.addProperty(VAlarm.createProperty("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
			}

			dirty = false;
			// State 1 with dirty cleared lets markSynced release the references.
			syncState = 1;

			return true;
		}
		return false;
	}

	public void markForRemoval()
	{
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
		markedForRemoval = true;
	}

}
