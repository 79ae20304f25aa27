/*
 * Wraps one ATTENDEE property of a VEVENT as an AttendeeEntity holding e-mail, common name,
 * participation status, role and RSVP codes. The first constructor parses the property's value and
 * parameters into those fields, turning names into integer codes through the static maps. The
 * second copies another AttendeeEntity and starts in state 6 and dirty, with no property attached.
 * pushToEvent writes pending changes back, turning codes back into names, and does nothing while
 * the global attendee sync switch is off. Identity is the e-mail-based key, and markSynced drops
 * the property and event references once nothing is pending.
 */
package org.dmfs.icalendar;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.AttendeeEntity;
import org.dmfs.values.ValueException;

/**
 * A decorator class which enables an attendee of a VEVENT to behave like a SyncEntity
 * 
 */

public class SyncAttendee implements AttendeeEntity
{
	private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Lookup tables between iCalendar parameter names and the integer codes used by the sync
	 * entities.
	 */
	private static final Map<Integer, String> partStatNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> roleNames = new HashMap<Integer, String>();
	private static final Map<String, Integer> partStatCodes = new HashMap<String, Integer>();
	private static final Map<String, Integer> roleCodes = new HashMap<String, Integer>();

	static
	{
		partStatNames.put(1, "ACCEPTED");
		partStatNames.put(2, "DECLINED");
		partStatNames.put(3, "NEEDS-ACTION");
		partStatNames.put(4, "TENTATIVE");
		// Code 0 has no name; pushToEvent writes it as NEEDS-ACTION.
		partStatNames.put(0, null);

		roleNames.put(2, "OPT-PARTICIPANT");
		// Codes 0 and 1 both write as REQ-PARTICIPANT, so a NON-PARTICIPANT read in as 0 is
		// written back as REQ-PARTICIPANT.
		roleNames.put(0, "REQ-PARTICIPANT");
		roleNames.put(1, "REQ-PARTICIPANT");

		partStatCodes.put("ACCEPTED", 1);
		partStatCodes.put("DECLINED", 2);
		partStatCodes.put("NEEDS-ACTION", 3);
		partStatCodes.put("TENTATIVE", 4);
		partStatCodes.put(null, 0);

		roleCodes.put("NON-PARTICIPANT", 0);
		roleCodes.put("OPT-PARTICIPANT", 2);
		roleCodes.put("REQ-PARTICIPANT", 1);
	}

	private PropertyWrapper entity;
	private VEvent event;
	public boolean markedForRemoval = false;
	public boolean dirty = false;
	/**
	 * Defaults of NEEDS-ACTION and REQ-PARTICIPANT, kept when the property lacks those parameters.
	 */
	private Integer partStat = 3;

	/**
	 * Set to 1 by the parsing constructor, or copied from the source's getRelationship.
	 */
	private Integer rsvp = null;
	private Integer role = 1;
	private String commonName;
	private String email;
	private int syncState;

	public SyncAttendee(VEvent event, PropertyWrapper existingEntity, int syncState) throws PropertyException, ValueException
	{
		entity = existingEntity;
		this.event = event;
		this.syncState = syncState;

		// default is to use the value as e-mail address
		email = ((TextEntity) existingEntity).getValue();

		// try to override the value with a parameter
		try
		{
			// A non-empty EMAIL parameter takes precedence over the property value.
			String emailAddress = ((TextEntity) existingEntity).getParameter("EMAIL");
			if (!TextUtils.isEmpty(emailAddress))
			{
				email = emailAddress;
			}
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}

		// find is not anchored, so the text after the first mailto: anywhere in the value is kept.
		Matcher matcher = MAILTO_PATTERN.matcher(email);

		// strip mailto scheme
		if (matcher.find())
		{
			email = matcher.group(1);
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "stripped mailto scheme: " + email);
		}

		try
		{
			commonName = ((TextEntity) existingEntity).getParameter("CN");
		}
		catch (ParameterException e)
		{
			// A ParameterException leaves an empty name rather than null.
			commonName = "";
		}

		try
		{
			String partStatValue = ((TextEntity) existingEntity).getParameter("PARTSTAT");
			if (partStatValue != null)
			{
				// The lookup ignores case through toUpperCase; an unknown name returns null and
				// falls back to 3 below.
				partStat = partStatCodes.get(partStatValue.toUpperCase());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (partStat == null)
		{
			partStat = 3;
		}

		try

		{
			String roleValue = ((TextEntity) existingEntity).getParameter("ROLE");
			if (roleValue != null)
			{
				// An unknown role name maps to null and becomes 1 below.
				role = roleCodes.get(roleValue.toUpperCase());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (role == null)
		{
			role = 1;
		}
		// RSVP is not read from the property; every parsed attendee reports 1.
		rsvp = 1;

		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", existingEntity.toString());
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + commonName + "   " + email + "    " + partStat + "   " + rsvp + "   " + role);
	}

	public SyncAttendee(SyncEntity entity, VEvent event) throws IOException
	{
		if (!isSyncClass(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		// State 6, together with the dirty flag set by copyFrom, makes pushToEvent create the
		// ATTENDEE property.
		syncState = 6;
		this.event = event;
		copyFrom(entity);
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee created: " + commonName + "   " + email + "    " + partStat + "   " + rsvp + "   " + role);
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
		return (entity instanceof AttendeeEntity);
	}

	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (isSyncClass(entity))
		{
			AttendeeEntity attendeeEntity = (AttendeeEntity) entity;
			commonName = attendeeEntity.getName();
			email = attendeeEntity.getEmail();
			role = attendeeEntity.getType();
			partStat = attendeeEntity.getStatus();
			rsvp = attendeeEntity.getRelationship();
			// Any copy, even of equal values, marks the attendee for rewriting.
			dirty = true;
		}
	}

	public boolean pushToEvent() throws EntityNotFoundException, ParameterException
	{
		// With attendee sync disabled, nothing is written and the flags and state stay as they
		// are.
		if (!CalendarSyncAdapter.syncAttendees)
		{
			return false;
		}

		// markForRemoval sets both flags; the removal runs once and clears dirty.
		if (markedForRemoval && dirty)
		{
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing Attendee " + email);
			if (event != null && entity != null)
			{
				event.removeProperty(entity);
				entity = null;
			}
			dirty = false;
			return true;
		}
		else
		{
			// Skips clean existing attendees, detached wrappers and attendees without an address.
			if ((!dirty && syncState != 6) || event == null || email == null)
			{
				return false;
			}
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "updating attendee " + email);

			if (entity == null)
			{
				// create new

				boolean isMailTo = MAILTO_PATTERN.matcher(email).find();

				if (!isMailTo && email.contains("@"))
				{
					entity = VEvent.createProperty("", "ATTENDEE", "mailto:" + email);
				}
				else
				{
					entity = VEvent.createProperty("", "ATTENDEE", email);
				}
				event.addProperty(entity);
			}
			// CN is left out when it would only repeat the e-mail address.
			if (commonName != null && !TextUtils.equals(commonName, email))
			{
				((VCalendarEntity) entity).setParameter("CN", commonName);
			}

			if (partStat != null)
			{
				String value = partStatNames.get(partStat);

				// Code 0 or an unknown code has no name and falls back to NEEDS-ACTION.
				if (value == null)
				{
					value = partStatNames.get(3);
				}

				((VCalendarEntity) entity).setParameter("PARTSTAT", value);
			}

			if (role != null)
			{
				String value = roleNames.get(role);
				// Unknown role codes fall back to REQ-PARTICIPANT.
				if (value == null)
				{
					value = roleNames.get(1);
				}
				((VCalendarEntity) entity).setParameter("ROLE", value);
			}

			((VCalendarEntity) entity).setParameter("RSVP", "TRUE");

			dirty = false;
			// State 1 with dirty cleared lets markSynced release the references.
			syncState = 1;
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", entity.toString());
			return true;
		}
	}

	@Override
	public Integer getRelationship()
	{
		return rsvp;
	}

	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		if (matchesIdentifier(entity))
		{
			AttendeeEntity ae = (AttendeeEntity) entity;
			// Both sides need the same e-mail key, name, role and status, with null equal only to
			// null; RSVP is not compared.
			return TextUtils.equals(ae.getName(), commonName) && ((role != null && role.equals(ae.getType())) || (role == null && ae.getType() == null))
					&& ((partStat != null && partStat.equals(ae.getStatus())) || (partStat == null && ae.getStatus() == null));
		}
		return false;
	}

	@Override
	public String getKey()
	{
		// Identity rests on the e-mail alone, so a null email yields a key ending in null.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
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
		// markedForRemoval is not checked here; markForRemoval also sets dirty, which keeps the
		// references until the removal is pushed.
		if (!dirty && syncState != 6)
		{
			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "releasing unused resources");
			entity = null;
			event = null;
			return true;
		}
		return false;
	}

	@Override
	public Integer getStatus()
	{
		return partStat;
	}

	@Override
	public Integer getType()
	{
		return role;
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	@Override
	public String getName()
	{
		return commonName;
	}

	public void markForRemoval()
	{
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "mark Attendee for removal");
		markedForRemoval = true;
		// pushToEvent's removal branch runs only when dirty is also set.
		dirty = true;
	}

}
