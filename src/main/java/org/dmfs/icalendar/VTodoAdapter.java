/*
 * Adapts one VTODO component of a parsed VCalendar to the sync framework's SyncTask interface.
 * parseTodo reads the VTODO's properties once into typed sync entities in the inherited properties
 * list. insertEntity and copyFrom add entities taken from another task. prepareSync rebuilds the
 * VTODO from that list whenever an entity or the adapter is dirty, refreshing DTSTAMP and
 * SEQUENCE. The flags loaded, dirty and deleted and the status code are shared by all of these:
 * status 6 means a commit is pending, and while it is set parseTodo skips the VTODO and markSynced
 * keeps the component. Reading goes through loadEntities or isException, writing through
 * prepareSync, and markSynced comes last.
 */
package org.dmfs.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.calendarsync.BooleanEntity;
import org.dmfs.calendarsync.TimeEntity;
import org.dmfs.calendarsync.TimeListEntity;
import org.dmfs.calendarsync.VersionedValue;
import org.dmfs.calendarsync.VersionedText;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncBoolValue;
import org.dmfs.sync.entities.calendar.SyncIntValue;
import org.dmfs.sync.entities.calendar.SyncTextValue;
import org.dmfs.sync.entities.calendar.SyncTimeListValue;
import org.dmfs.sync.entities.calendar.SyncTimeValue;
import org.dmfs.sync.entities.calendar.SyncTask;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;

import tasks.provider.contract.Columns;

/**
 * Adapter between a VTODO component and the sync framework; its entity list is the working copy
 * that prepareSync writes back.
 */
public class VTodoAdapter extends ComponentAdapter implements SyncTask
{
	/**
	 * Makes parseTodo run at most once per adapter; isException sets it back to false when parsing
	 * throws.
	 */
	private boolean loaded = false;
	private final List<SyncAttendee> pending = new ArrayList<SyncAttendee>();

	private VCalendar calendar;
	private VTodo todo;
	private String source;
	private String etag;
	/**
	 * Sync state returned by getSyncState. The code here sets 1 in flush and 6 after a commit or
	 * on creation from a SyncEntity, and prepareSync skips writing while it is 4.
	 */
	private int status = 5;
	private boolean deleted;
	private boolean dirty;
	/**
	 * Filled from the ORGANIZER property in parseTodo; prepareSync only updates this field and
	 * adds no ORGANIZER property to the VTODO.
	 */
	public String organizer;

	private Time recurrenceId;
	/**
	 * When true, prepareSync converts the START entity's Time to UTC in place before writing
	 * DTSTART.
	 */
	private boolean useUtc = false;
	private SyncTask parentSync = null;
	/**
	 * Group 1 is whatever follows a "mailto:" prefix in any letter case, so "MAILTO:x" yields "x".
	 */
	private static final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
	/**
	 * Matches a BYMONTHDAY value starting 32 to 39, 40 to 99, or of three or more digits, e.g.
	 * ";BYMONTHDAY=45"; ";BYMONTHDAY=31" does not match.
	 */
	private static final Pattern BAD_BYMONTHDAY_PATTERN = Pattern
		.compile(";[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=3[2-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[4-9][0-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[0-9]{3,}");
	/**
	 * Matches a key with no value, either followed by ";" or at the end, e.g. "FREQ=DAILY;BYDAY=".
	 */
	private static final Pattern EMPTY_VALUE_PATTERN = Pattern.compile("=;|=$");
	/**
	 * Matches a COUNT made only of zeros, either with a trailing ";" or at the end after a ";".
	 * "FREQ=DAILY;COUNT=0" loses ";COUNT=0"; "COUNT=00;FREQ=DAILY" loses "COUNT=00;".
	 */
	private static final Pattern COUNT_ZERO_PATTERN = Pattern.compile("[Cc][Oo][Uu][Nn][Tt]=0+;|;[Cc][Oo][Uu][Nn][Tt]=0+$");
	/**
	 * Only checks that FREQ= is followed by a letter that starts a frequency name, not the full
	 * name.
	 */
	private static final Pattern FREQ_PATTERN = Pattern.compile("[Ff][Rr][Ee][Qq]=[SMHDWYsmhdwy]");
	/**
	 * Taken from the first DTSTART or DUE read while it is still null; parseTodo may replace it
	 * when it aligns DTSTART with an all-day-mismatched DUE.
	 */
	public String timezone;

	/**
	 * Wraps a VTODO that already exists; its properties are read lazily by parseTodo, and the
	 * caller supplies the sync state.
	 */
	public VTodoAdapter(VCalendar calendar, VTodo todo, String uid, String etag, int status)
	{
		this.source = uid;
		this.etag = etag;
		this.calendar = calendar;
		this.todo = todo;
		this.status = status;
		Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "create Vtodo from source: " + source + " status: " + status + " etag: " + etag);
	}

	public VTodoAdapter(SyncEntity item, VCalendar calendar) throws Exception
	{
		if (!isCompatible(item))
		{
			// Thrown before any field is set, so nothing is added to the calendar for an
			// incompatible item.
			throw new IOException("incompatible syncClass");
		}

		this.source = ((SyncTask) item).getKey();
		this.calendar = calendar;

		if (todo == null)
		{
			// this is a new todo
			todo = (VTodo) ComponentRegistry.createComponent("VTODO", 29);
			dirty = true;
		}

		this.calendar.addComponent(todo);

		// Status 6 makes prepareSync report a change and keeps markSynced from releasing
		// this adapter.
		this.status = 6;

		// Because status is already 6, parseTodo never reads the new, empty VTODO, so the copied
		// entities are the adapter's only content.
		copyFrom(item);

		Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "create VEvent from SyncClass status: " + status);
	}

	/**
	 * The etag, which matches compares against the other task's identifier.
	 */
	@Override
	public String getIdentifier()
	{
		return etag;
	}

	@Override
	public String getHashFor(String id)
	{
		// Returns null for every id.
		return null;
	}

	@Override
	public void storeState(String id, String value)
	{
	}

	@Override
	public void applyChanges(List<SyncEntity> entityList)
	{
	}

	/**
	 * True only when mask sets no bit other than bit 0: 1 and 0 pass, 3 fails.
	 */
	@Override
	public boolean supportsMode(int mask)
	{
		return (mask & 1) == mask;
	}

	protected boolean isCompatible(SyncEntity item)
	{
		return item instanceof SyncTask;
	}

	/**
	 * Returns whether this adapter has changes to send. A deleted adapter removes its VTODO and
	 * clears its flags. For any status other than 4, it folds the entities' own change flags into
	 * dirty; if dirty, it strips every property it manages and writes them again from the
	 * entities.
	 */
	@Override
	public boolean prepareSync(Cancellation mayCancel) throws Exception
	{
		boolean result = true;
		if (deleted)
		{
			// delete this todo
			if (calendar != null && todo != null)
			{
				// Removing the component drops it from the calendar that will be serialized; the
				// result is then true only if status is 6.
				calendar.removeComponent(todo);
			}
			deleted = false;
			dirty = false;
		}
		else if (status != 4)
		{
			// Each entity type tracks changes in its own flag; any set flag forces a full rewrite
			// below.
			for (SyncEntity p : properties)
			{
				if (p instanceof VersionedText)
				{
					dirty |= ((VersionedText) p).fromSource;
				}
				else if (p instanceof VersionedValue)
				{
					dirty |= ((VersionedValue) p).fromSource;
				}
				else if (p instanceof BooleanEntity)
				{
					dirty |= ((BooleanEntity) p).dirty;
				}
				else if (p instanceof TimeEntity)
				{
					dirty |= ((TimeEntity) p).dirty;
				}
				else if (p instanceof TimeListEntity)
				{
					dirty |= ((TimeListEntity) p).dirty;
				}
			}

			if (dirty)
			{
				Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "committing VEvent " + source);
				// clear old data
				todo.removeProperties("SUMMARY");
				todo.removeProperties("DESCRIPTION");
				todo.removeProperties("CLASS");
				todo.removeProperties("DTSTART");
				todo.removeProperties("DURATION");
				todo.removeProperties("DUE");
				todo.removeProperties("LOCATION");
				todo.removeProperties("RECURRENCE-ID");
				todo.removeProperties("STATUS");
				todo.removeProperties("PERCENT-COMPLETE");
				todo.removeProperties("COMPLETED");
				todo.removeProperties("CREATED");
				todo.removeProperties("LAST-MODIFIED");
				todo.removeProperties("PRIORITY");
				todo.removeProperties("RRULE");
				todo.removeProperties("EXDATE");
				todo.removeProperties("RDATE");
				todo.removeProperties("X-PINNED");

				// propagate properties to VTODO
				for (SyncEntity p : properties)
				{
					if (p instanceof VersionedText)
					{
						VersionedText t = (VersionedText) p;
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(t.name))
						{
							// An empty text writes no property, so clearing a value removes it
							// from the VTODO after the removal above.
							if (!TextUtils.isEmpty(t.value))
							{
								todo.addProperty(VTodo.createProperty("", "DESCRIPTION", t.value == null ? "" : t.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(t.name))
						{
							if (!TextUtils.isEmpty(t.value))
							{
								todo.addProperty(VTodo.createProperty("", "SUMMARY", t.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(t.name))
						{
							if (!TextUtils.isEmpty(t.value))
							{
								// Only the adapter field changes; no ORGANIZER property is written
								// here.
								if (TextUtils.isEmpty(organizer) || !organizer.equals(t.value))
								{
									organizer = t.value;
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(t.name))
						{
							if (!TextUtils.isEmpty(t.value))
							{
								todo.addProperty(VTodo.createProperty("", "LOCATION", t.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(t.name))
						{
							String duration = t.value;
							if (!TextUtils.isEmpty(duration))
							{
								todo.addProperty(VTodo.createProperty("", "DURATION", duration));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(t.name))
						{
							// the timezone is not written
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(t.name))
						{
							if (!TextUtils.isEmpty(t.value))
							{
								// Rules are uppercased with a fixed locale and split on newlines,
								// the separator parseTodo uses to join several RRULEs; each
								// becomes its own RRULE property.
								String[] rules = t.value.toUpperCase(Locale.ENGLISH).split("\n");
								for (String rule : rules)
								{
									todo.addProperty(VEvent.createProperty("", "RRULE", rule));
								}
							}
						}
						// Cleared after writing so the next prepareSync commits only if the entity
						// changes again.
						t.fromSource = false;
					}
					else if (p instanceof TimeEntity)
					{
						TimeEntity t = (TimeEntity) p;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(t.key))
						{
							// start is the entity's own Time object, so switching to UTC also
							// changes the entity's value.
							Time start = t.time;
							if (useUtc)
							{
								start.switchTimezone(Time.TIMEZONE_UTC);
							}

							todo.addProperty(VTodo.createProperty("", "DTSTART", t.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(t.key))
						{
							Time end = t.time;
							todo.addProperty(VTodo.createProperty("", "DUE", t.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(t.key))
						{
							todo.addProperty(VTodo.createProperty("", "COMPLETED", t.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(t.key))
						{
							todo.addProperty(VTodo.createProperty("", "CREATED", t.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(t.key))
						{
							todo.addProperty(VTodo.createProperty("", "LAST-MODIFIED", t.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(t.key))
						{
							recurrenceId = t.time;
						}

						t.dirty = false;
					}
					else if (p instanceof TimeListEntity)
					{
						TimeListEntity t = (TimeListEntity) p;
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(t.key))
						{
							if (t.times != null && t.times.size() > 0)
							{
								// Each date goes into its own RDATE property holding a one-element
								// list.
								for (Time time : t.times)
								{
									List<Time> rtimes = new ArrayList<Time>();
									rtimes.add(time);
									todo.addProperty(VEvent.createProperty("", "RDATE", rtimes));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(t.key))
						{
							if (t.times != null && t.times.size() > 0)
							{
								for (Time time : t.times)
								{
									List<Time> etimes = new ArrayList<Time>();
									etimes.add(time);
									todo.addProperty(VEvent.createProperty("", "EXDATE", etimes));
								}
							}
						}
						t.dirty = false;
					}
					else if (p instanceof VersionedValue)
					{
						VersionedValue t = (VersionedValue) p;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(t.name))
						{
							String privacy = "";
							// Values 0, 1 and 2 map to PUBLIC, PRIVATE and CONFIDENTIAL, the
							// reverse of parseTodo; any other value writes no CLASS.
							switch (t.version)
							{
								case 0:
									privacy = "PUBLIC";
									break;

								case 1:
									privacy = "PRIVATE";
									break;

								case 2:
									privacy = "CONFIDENTIAL";
									break;
							}

							if (!TextUtils.isEmpty(privacy))
							{
								todo.addProperty(VTodo.createProperty("", "CLASS", privacy));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(t.name))
						{
							String status = "";
							int value = t.version;
							Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "event status is " + value);
							// The reverse of parseTodo's mapping: 0 NEEDS-ACTION, 1 IN-PROCESS, 2
							// COMPLETED, 3 CANCELLED; other values write no STATUS.
							switch (value)
							{
								case 0:
									status = "NEEDS-ACTION";
									break;
								case 1:
									status = "IN-PROCESS";
									break;
								case 2:
									status = "COMPLETED";
									break;
								case 3:
									status = "CANCELLED";
									break;
							}

							if (!TextUtils.isEmpty(status))
							{
								todo.addProperty(VTodo.createProperty("", "STATUS", status));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(t.name))
						{
							// Written as a decimal string even when it is 0.
							todo.addProperty(VTodo.createProperty("", "PERCENT-COMPLETE", Integer.toString(t.version)));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(t.name))
						{
							todo.addProperty(VTodo.createProperty("", "PRIORITY", Integer.toString(t.version)));
						}

						t.fromSource = false;
					}
					else if (p instanceof BooleanEntity)
					{
						BooleanEntity t = (BooleanEntity) p;
						if ("x-pinned".equals(t.key))
						{
							// Only true is written; a missing X-PINNED reads back as false in
							// parseTodo.
							if (t.value)
							{
								todo.addProperty(VTodo.createProperty("", "X-PINNED", Boolean.toString(t.value)));
							}
						}
						t.dirty = false;
					}
					else
					{
						// Unknown entities are only logged; their change flags are left as they
						// are.
						Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "!!!!!!!!!!!!!!!!!!!!!!!!!unknown entity type " + p.getKey());
					}
				}

				// update DTSTAMP
				Time stamp = new Time(Time.TIMEZONE_UTC);
				stamp.setToNow();
				// setProperty replaces the old DTSTAMP with the current UTC time on every commit.
				todo.setProperty(VTodo.createProperty("", "DTSTAMP", stamp));

				// update SEQUENCE
				if (source != null)
				{
					// SEQUENCE is raised by one: 3 becomes 4, and a missing or unparsable value
					// counts as 0, so it becomes 1.
					PropertyWrapper seq = todo.getProperty("SEQUENCE");
					int i = 0;
					if (seq != null)
					{
						try
						{
							i = Integer.parseInt(((TextEntity) seq).getValue());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					todo.setProperty(VTodo.createProperty("", "SEQUENCE", Integer.toString(i + 1)));
				}

				if (isException() && recurrenceId != null)
				{
					if (!recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
					{
						// Converts the shared Time in place, so the entity's value also becomes
						// UTC.
						recurrenceId.switchTimezone(Time.TIMEZONE_UTC);
					}
					todo.setProperty(VTodo.createProperty("", "RECURRENCE-ID", recurrenceId));
				}

				// Keeps the change reported and stops markSynced from releasing the component
				// until the state changes.
				status = 6;
			}
		}

		// E.g. a status-4 adapter with only inserted entities returns true, while a deleted one
		// returns false unless status is 6; dirty is always reset.
		result = dirty || status == 6;
		dirty = false;
		return result;
	}

	/**
	 * Returns the last TIMEZONE text in list order, but null as soon as an IS_ALLDAY entity that
	 * is true is found, wherever it sits in the list.
	 */
	@Override
	public String getTimezoneId()
	{
		String tzs = null;
		for (SyncEntity t : properties)
		{
			if (t instanceof VersionedText)
			{
				VersionedText vt = (VersionedText) t;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(vt.name))
				{
					tzs = vt.value;
				}
			}
			else if (t instanceof BooleanEntity)
			{
				BooleanEntity n = (BooleanEntity) t;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(n.key) && n.value)
				{
					// all-day items have no timezone
					return null;
				}
			}
		}

		return tzs;
	}

	@Override
	public void setUid(String uid) throws EntityNotFoundException
	{
		// Without a component this is a no-op and the uid field is left unchanged.
		if (todo != null)
		{
			todo.setProperty(VTodo.createProperty("", "UID", uid));
			this.uid = uid;
		}
	}

	/**
	 * Appends the other task's entities to the list without removing existing ones, and marks the
	 * adapter dirty so the next prepareSync rewrites the VTODO.
	 */
	@Override
	public void copyFrom(SyncEntity item) throws Exception
	{
		if (!(item instanceof SyncTask))
		{
			throw new IOException("incompatible syncclass");
		}

		// mark dirty so all properties are written
		this.dirty = true;
		SyncEndpoint other = (SyncEndpoint) item;
		for (SyncEntity i : other.loadEntities())
		{
			insertEntity(i);
		}
	}

	@Override
	public boolean hasFeature(int flags)
	{
		// True only when flags sets no bits other than 0 and 2: 4 and 5 pass, 2 fails.
		return (flags & 5) == flags;
	}

	@Override
	public boolean matches(SyncEntity other) throws Exception
	{
		// The cast is reached only after matchesIdentifier has confirmed other is a SyncTask.
		return other.getSyncState() == 1 && matchesIdentifier(other) && TextUtils.equals(etag, ((SyncTask) other).getIdentifier());
	}

	@Override
	public SyncEntity[] loadEntities() throws SyncException, PropertyException, ValueException
	{
		// Returns a snapshot array; later changes to the list are not reflected in it.
		parseTodo();
		return properties.toArray(new SyncEntity[properties.size()]);
	}

	@Override
	public String getKey()
	{
		if (isException())
		{
			Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "VTODO " + source + "@" + recurrenceId.toMillis(false));
			// E.g. source "abc" with a recurrence at 1300000000000 ms gives "abc@1300000000000".
			return source + "@" + recurrenceId.toMillis(false);
		}

		return source;
	}

	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return isCompatible(other) && TextUtils.equals(getKey(), other.getKey());
	}

	@Override
	public int getSyncState()
	{
		return status;
	}

	/**
	 * Wraps a sync value in the matching local entity type; unsupported types return null and
	 * leave dirty unchanged.
	 */
	@Override
	public SyncEntity insertEntity(SyncEntity other) throws Exception
	{
		SyncEntity current = null;

		if (other instanceof SyncBoolValue)
		{
			current = new BooleanEntity(other);
		}
		else if (other instanceof SyncTimeValue)
		{
			current = new TimeEntity(other);
		}
		else if (other instanceof SyncTextValue)
		{
			current = new VersionedText(other);
		}
		else if (other instanceof SyncTimeListValue)
		{
			current = new TimeListEntity(other);
		}
		else if (other instanceof SyncIntValue)
		{
			current = new VersionedValue(other);
		}

		if (current != null)
		{
			properties.add(current);
			dirty = true;
		}
		return current;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity other) throws Exception
	{
		// Linear search that returns the first entity whose identifier matches, or null.
		for (SyncEntity p : properties)
		{
			if (p.matchesIdentifier(other))
			{
				return p;
			}
		}
		return null;
	}

	@Override
	public boolean markSynced()
	{
		// The non-short-circuit &= still calls markSynced on every entity after releasable turns
		// false.
		boolean releasable = !deleted && !dirty && status != 6;
		for (SyncEntity p : properties)
		{
			releasable &= p.markSynced();
		}

		if (releasable)
		{
			todo = null;
			calendar = null;
		}

		return releasable;
	}

	@Override
	public String getDescription()
	{
		if (isException())
		{
			Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "VTodo " + source + "@" + recurrenceId.toMillis(false));
			// Same key form as getKey, e.g. "abc@1300000000000" for an exception instance.
			return source + "@" + recurrenceId.toMillis(false);
		}

		return source;
	}

	@Override
	public void removeEntity(SyncEntity other)
	{
		// Any non-null argument marks the adapter dirty, even one the list did not hold.
		if (properties.contains(other))
		{
			properties.remove(other);
		}

		dirty |= other != null;
	}

	@Override
	public boolean isException()
	{
		try
		{
			// Parse errors are only printed here, so the result reflects whatever was read before
			// the failure. The todo stays unloaded, so a later loadEntities reports the error.
			parseTodo();
		}
		catch (Exception e)
		{
			loaded = false;
			e.printStackTrace();
		}
		// recurrenceId can also come from a RECURRENCE_ID entity handled in prepareSync, not only
		// from the parsed VTODO.
		return recurrenceId != null;
	}

	public void parseTodo() throws SyncException, PropertyException, ValueException
	{
		int priority = 0;
		// This local status holds the task status codes 0 to 3 and shadows the adapter's
		// sync-state field.
		int status = 0;
		if (todo != null && this.status != 6 && !loaded)
		{
			if (TextUtils.isEmpty(etag))
			{
				// fall back to the calendar's etag
				etag = calendar.getEtag();
			}

			// Set before reading, so a failure partway leaves it true unless isException resets
			// it.
			loaded = true;

			// load properties
			List<PropertyWrapper> properties = todo.getAllProperties();

			boolean isPinned = false;
			Time start = null, due = null, modify = null, create = null, completed = null;
			Integer privacy = Columns.Privacy.DEFAULT;
			String duration = null, rule = null;
			List<Time> rtimes = null;
			List<Time> etimes = null;
			List<String> rrules = null;

			// Inside this block, properties names the VTODO's raw property list, not the inherited
			// entity list.
			for (PropertyWrapper p : properties)
			{
				if ("DTSTART".equalsIgnoreCase(p.getName()))
				{
					start = ((DateTimeEntity) p).getValue();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
					// The timezone comes from whichever of DTSTART or DUE appears first, and the
					// TIMEZONE entity is added only once.
					if (timezone == null)
					{
						timezone = start.timezone;
						addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}
				}
				else if ("DUE".equalsIgnoreCase(p.getName()))
				{
					due = ((DateTimeEntity) p).getValue();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
					if (timezone == null)
					{
						timezone = due.timezone;
						addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}
				}
				else if ("CREATED".equalsIgnoreCase(p.getName()))
				{
					create = ((DateTimeEntity) p).getValue();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", create);
				}
				else if ("COMPLETED".equalsIgnoreCase(p.getName()))
				{
					completed = ((DateTimeEntity) p).getValue();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
				}
				else if ("LAST-MODIFIED".equalsIgnoreCase(p.getName()))
				{
					modify = ((DateTimeEntity) p).getValue();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", modify);
				}
				else if ("DURATION".equalsIgnoreCase(p.getName()))
				{
					// Held back and added after the loop only when a DTSTART was also read.
					duration = new String(((TextEntity) p).getValue());
				}
				else if ("DESCRIPTION".equalsIgnoreCase(p.getName()))
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) p).getValue()));
				}
				else if ("UID".equalsIgnoreCase(p.getName()))
				{
					uid = new String(((TextEntity) p).getValue());
				}
				else if ("EXDATE".equalsIgnoreCase(p.getName()))
				{
					// EXDATE values from all EXDATE properties are merged into one list, added as
					// a single entity after the loop.
					if (etimes == null)
					{
						etimes = new ArrayList<Time>();
					}
					etimes.addAll(((DateTimeListEntity) p).getValue());
				}
				else if ("RECURRENCE-ID".equalsIgnoreCase(p.getName()))
				{
					recurrenceId = ((DateTimeEntity) p).getValue();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				}
				else if ("SUMMARY".equalsIgnoreCase(p.getName()))
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) p).getValue()));
				}
				else if ("RRULE".equalsIgnoreCase(p.getName()))
				{
					// Removes spaces and the first negative COUNT:
					// "FREQ=DAILY;COUNT=-3;INTERVAL=2" becomes "FREQ=DAILY;;INTERVAL=2", and the
					// ";;" step below turns it into "FREQ=DAILY;INTERVAL=2".
					rule = new String(((UnescapedTextEntity) p).getValue().replaceAll(" ", "") // remove spaces
					.replaceFirst("\\b[Cc][Oo][Uu][Nn][Tt]=-\\d+", "")); // remove negative count

					if (rule.contains(";;"))
					{
						Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "old rule: " + rule);
						rule = rule.replaceAll(";;+", ";");
						Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "new rule: " + rule);
					}

					// The prefix check is case-sensitive; only "RRULE:" is stripped.
					if (rule.startsWith("RRULE:"))
					{
						rule = rule.substring(6);
					}

					// Rules of five characters or fewer, or without a FREQ part, are dropped
					// without notice, as are rules failing the checks below.
					if (rule.length() > 5 && FREQ_PATTERN.matcher(rule).find())
					{
						// skip invalid rules
						if (!rule.contains("#") // skip rrules containing a #
						&& !BAD_BYMONTHDAY_PATTERN.matcher(rule).find() // skip wrong BYMONTHDAY
						&& !EMPTY_VALUE_PATTERN.matcher(rule).find() // skip empty values
						)
						{
							// E.g. "FREQ=WEEKLY;COUNT=0" becomes "FREQ=WEEKLY" outside strict
							// mode.
							Matcher m = COUNT_ZERO_PATTERN.matcher(rule);
							if (m.find())
							{
								if (CalendarSyncAdapter.strictMode)
								{
									// in strict mode the rule is rejected instead of fixed
									throw new SyncException("invalid RRULE '" + rule + "' in '" + source + "'");
								}
								Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "removing zero count in '" + rule + "'");
								rule = m.replaceFirst("");
								Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "fixed RRULE '" + rule + "'");
							}
							if (rrules == null)
							{
								rrules = new ArrayList<String>();
							}
							rrules.add(rule);
						}
					}
				}
				else if ("RDATE".equalsIgnoreCase(p.getName()))
				{
					// RDATE values from all RDATE properties are merged into one list, like
					// EXDATE.
					if (rtimes == null)
					{
						rtimes = new ArrayList<Time>();
					}
					rtimes.addAll(((DateTimeListEntity) p).getValue());

				}
				else if ("LOCATION".equalsIgnoreCase(p.getName()))
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) p).getValue()));
				}
				else if ("ORGANIZER".equalsIgnoreCase(p.getName()))
				{
					organizer = new String(((TextEntity) p).getValue());
					String email = null;
					try
					{
						// An EMAIL parameter takes precedence over the property value; a
						// ParameterException keeps the value.
						email = ((TextEntity) p).getParameter("EMAIL");
					}
					catch (ParameterException e)
					{
						// keep the property value
					}
					if (!TextUtils.isEmpty(email))
					{
						organizer = email;
					}

					Matcher m = MAILTO_PATTERN.matcher(organizer);
					if (m.find())
					{
						organizer = m.group(1);
					}
					Log2.d("org.dmfs.icalendaradapter.VTodoAdapter", "loaded organizer: " + organizer);

					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
				}
				else if ("CLASS".equalsIgnoreCase(p.getName()))
				{
					// An unknown CLASS value keeps the previous privacy, which starts as
					// Columns.Privacy.DEFAULT; an entity is added for each CLASS property.
					TextEntity te = (TextEntity) p;
					if ("PRIVATE".equalsIgnoreCase(te.getValue()))
					{
						privacy = 1;
					}
					else if ("PUBLIC".equalsIgnoreCase(te.getValue()))
					{
						privacy = 0;
					}
					else if ("CONFIDENTIAL".equalsIgnoreCase(te.getValue()))
					{
						privacy = 2;
					}
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
				}
				else if ("STATUS".equalsIgnoreCase(p.getName()))
				{
					// An unknown STATUS value keeps the previous code, which starts at 0; the
					// entity is added only after the loop.
					TextEntity te = (TextEntity) p;
					if ("IN-PROCESS".equalsIgnoreCase(te.getValue()))
					{
						status = 1;
					}
					else if ("NEEDS-ACTION".equalsIgnoreCase(te.getValue()))
					{
						status = 0;
					}
					else if ("CANCELLED".equalsIgnoreCase(te.getValue()))
					{
						status = 3;
					}
					else if ("COMPLETED".equalsIgnoreCase(te.getValue()))
					{
						status = 2;
					}
				}
				else if ("PERCENT-COMPLETE".equalsIgnoreCase(p.getName()))
				{
					// Clamped to 0..100, so 150 becomes 100 and -5 becomes 0; a non-numeric value
					// throws NumberFormatException out of this method.
					int p_complete = Math.max(0, Math.min(100, Integer.parseInt(((TextEntity) p).getValue())));
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", p_complete);
				}
				else if ("PRIORITY".equalsIgnoreCase(p.getName()))
				{
					// Clamped to 0..9 the same way, so 12 becomes 9.
					priority = Math.max(0, Math.min(9, Integer.parseInt(((TextEntity) p).getValue())));
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", priority);
				}
				else if ("X-PINNED".equalsIgnoreCase(p.getName()))
				{
					// Only "true" in any letter case counts as pinned.
					isPinned = Boolean.parseBoolean(((TextEntity) p).getValue());
				}
			}

			// validate fields
			if (due != null && start != null)
			{
				// If DUE is all-day and DTSTART is not, DTSTART is cut to its date at midnight
				// UTC. Otherwise DTSTART becomes timed in DUE's timezone, which also replaces the
				// adapter timezone.
				if (due.allDay != start.allDay)
				{
					if (due.allDay)
					{
						// all-day task
						start.set(start.monthDay, start.month, start.year);
						start.timezone = Time.TIMEZONE_UTC;
					}
					else
					{
						// non all-day task
						start.allDay = false;
						start.timezone = due.timezone;
						timezone = due.timezone;
					}
					start.normalize(false);
					Log2.e("org.dmfs.icalendaradapter.VTodoAdapter", "all day flags don't match, fixed dates: due: " + due + " start: " + start);
				}

				// A DTSTART later than DUE is moved to DUE: start 10:00 with due 09:00 gives start
				// 09:00.
				if (due.before(start))
				{
					start.set(due);
					Log2.e("org.dmfs.icalendaradapter.VTodoAdapter", "due was < dtstart, changed to due: " + due + " start: " + start);
				}
			}

			// Added whether or not X-PINNED was present, so every parsed task has a pinned entity.
			addBooleanProperty("x-pinned", isPinned);
			if (start != null && duration != null)
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);
			}

			// add additional dates

			// exception dates
			if (etimes != null)
			{
				addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", etimes);
			}
			// recurrences dates
			if (rtimes != null)
			{
				addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rtimes);
			}
			// recurrences
			if (rrules != null)
			{
				// Several RRULEs are joined with newlines into one text entity; prepareSync splits
				// them again.
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", CertificateCodec.join("\n", rrules));
			}

			// a completion date in the past marks the task as completed
			Time today = new Time();
			today.setToNow();
			// A completion time before now sets the status code to 2 whatever STATUS said; e.g.
			// CANCELLED with a past COMPLETED becomes 2. A STATUS entity is always added, 0 when
			// no STATUS was read.
			if (completed != null && completed.before(today))
			{
				status = 2;
			}
			addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
		}
	}

	@Override
	public void flush()
	{
		// Only an adapter with no pending changes moves to state 1; a dirty one keeps its state.
		if (!dirty)
		{
			status = 1;
		}
	}

	/**
	 * The next prepareSync removes the VTODO from the calendar instead of writing it.
	 */
	public void markDeleted()
	{
		deleted = true;
		dirty = true;
	}

	@Override
	public String getOriginalSource()
	{
		// Returns the uid given to the first constructor, or the source task's key given to the
		// second.
		return source;
	}
}
