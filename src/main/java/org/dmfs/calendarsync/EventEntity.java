/*
 * Mirrors one calendar-provider event row as a flat list of typed child values (text, int,
 * boolean, time, time list, alarms, attendees, attachments), so a generic sync engine can compare
 * it with a remote entity and copy values in either direction. An entity is built in one of two
 * ways. From a provider cursor, loadFromCursor decodes the Base64 sync ids, fixes the sync state,
 * calls addFromCursor and then the repository loaders, which call back into the handler methods.
 * From another ChildEntity, copyFrom feeds every child through insertEntity. The engine edits
 * childValues through insertEntity, removeEntity and findCounterpart, and prepareSync folds the
 * children into one provider insert, update or delete, followed by reminder, attendee and
 * attachment writes.
 */
package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import compat.calendar.provider.CalendarContractCompat.Events;
import compat.calendar.common.Duration;
import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TimeZoneMapper;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.AlarmEntity;
import org.dmfs.sync.entities.calendar.AttendeeEntity;
import org.dmfs.sync.entities.calendar.SyncBoolValue;
import org.dmfs.sync.entities.calendar.ChildEntity;
import org.dmfs.sync.entities.calendar.SyncIntValue;
import org.dmfs.sync.entities.calendar.SyncTextValue;
import org.dmfs.sync.entities.calendar.SyncTimeListValue;
import org.dmfs.sync.entities.calendar.SyncTimeValue;

/**
 * Implements the handler interfaces so the repository loaders can push reminder, attendee and
 * extended-property rows into this object, and SyncEndpoint so the engine can treat the event as a
 * container of child entities.
 */
public class EventEntity implements ReminderHandler, AttendeeHandler, EventHandler,
        ExtendedPropertyHandler, ChildEntity, SyncEndpoint
{
    /**
     * Provides the EventWriter and the reminder and attendee writers, and runs the loaders that
     * call back into this object; both constructors set it before anything else uses it.
     */
    private CalendarSource repository;
    /**
     * Remote identifier, read from the SYNC_DATA column or copied from a ChildEntity; matches
     * compares it, and storeState writes only when it changes.
     */
    private String uid;
    /**
     * Set to 1 to 4 by loadFromCursor, to 6 by the SyncEntity constructor, to 3 by
     * addExceptionDate and to 4 by markSyncStateNone; matches needs 1, and getValidRecurrenceId
     * needs 2 or 3.
     */
    private int syncState;
    /**
     * Decoded from _sync_id; null when that value is empty, cannot be decoded, or does not start
     * with "http"; an exception overwrites it with originalSource.
     */
    private String source;
    /**
     * A non-empty value is the sole test isException applies, and getKey then builds the key from
     * it plus the recurrence id.
     */
    private String originalSource;
    /**
     * Filled from originalInstanceTime in addFromCursor or from a RECURRENCE_ID child in
     * prepareSync; getKey, getDescription and the exception writes call toMillis on it, so
     * exceptions need it set.
     */
    private Time recurrenceId;

    /**
     * Read from and written to the sync_data2 column only on API level 14 and later.
     */
    private String syncData2;


    /**
     * Filled from the exdate column and handed to the EXDATE child at load time; addExceptionDate
     * appends to it and creates it when no list exists yet.
     */
    private List<Time> exceptionDates;

    /**
     * Every value of the event, in insertion order; the add methods append without replacing, so
     * one key can occur twice, and prepareSync then keeps the last occurrence because each match
     * overwrites its local variable.
     */
    private final ArrayList<SyncEntity> childValues = new ArrayList<SyncEntity>();

    /**
     * -1 means no provider row is known, which makes prepareSync insert and link children through
     * a back reference instead of updating by id.
     */
    private long eventId = -1;
    /**
     * Set by copyFrom and addExceptionDate, OR-ed with the change flags of every child in
     * prepareSync, and cleared there only after a successful write.
     */
    private boolean dirty = false;
    /**
     * Set by markForRemoval; prepareSync then deletes the provider row instead of writing values.
     */
    private boolean deleted = false;
    private boolean loaded = false;
    /**
     * Becomes true once the reminder loader delivers an alarm row; when it stays false,
     * loadFromCursor may add a default alarm.
     */
    private boolean hasChildrenFromCursor = false;
    /**
     * Once an attendee email differs from the organizer email it stays true; getValidRecurrenceId
     * returns null while it is true.
     */
    private boolean hasAttendeeMismatch = false;
    /**
     * Taken from the organizer column in addFromCursor and compared case-insensitively with each
     * attendee email.
     */
    private String organizerEmail = null;
    /**
     * Set when any attachment child is added; prepareSync then sets customAppPackage and a
     * customAppUri instead of clearing them.
     */
    private boolean hasExtendedData = false;

    private boolean pendingStatus = false;
    /**
     * Set when addFromCursor rewrote status 0 to 1, so storeState writes status 1 back to the row.
     */
    private boolean forceTentative = false;
    
    /**
     * Provider status after the optional rewrite from 0 to 1; getValidRecurrenceId checks it for
     * the value 2.
     */
    private int eventStatus;

    /**
     * The repository is assigned before loadFromCursor because that method calls the repository
     * loaders.
     */
    public EventEntity(Cursor cursor, CalendarSource repository)
    {
        this.recurrenceId = null;
        this.repository = repository;
        loadFromCursor(cursor);
    }

    /**
     * Anything that is not a ChildEntity is rejected with an IOException; the state is set to 6
     * and copyFrom then re-reads uid and source and pulls in all child values.
     */
    public EventEntity(SyncEntity syncEntity, CalendarSource repository) throws Exception
    {
        this.recurrenceId = null;
        if (!isCompatible(syncEntity))
        {
            throw new IOException("incompatible syncClass");
        }

        this.syncState = 6;
        this.source = syncEntity.getKey();
        this.uid = syncEntity.getIdentifier();

        this.repository = repository;
        
        copyFrom(syncEntity);
    }

    @Override
    public String getIdentifier()
    {
        return this.uid;
    }

    /**
     * Returns the uid whatever the argument, so the hash only changes when the uid changes.
     */
    @Override
    public String getHashFor(String identifier)
    {
        return this.uid;
    }

    /**
     * Turns one event row into child values. The timezone is read first, start and end are parsed
     * as UTC milliseconds, all-day flags are fixed up, timed events are moved into the event zone,
     * and exceptions last receive a recurrence id. It reads originalSource and syncState, so
     * loadFromCursor sets both before calling it.
     */
    @Override
    public void addFromCursor(Cursor cursor)
    {
        String timezone = null;
        Time time = null;

        // initialize timezone prior to other fields as it is needed for conversion
        timezone = TimeZoneMapper.mapTimeZone(cursor.getString(cursor.getColumnIndex("eventTimezone")));

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);

        // initialize start time

        time = new Time("UTC");
        // Unlike dtend, a null or non-numeric dtstart is not caught here, so the
        // NumberFormatException leaves this method.
        time.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));

        addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", time);

        Time endTime = null;
        // A null dtend makes Long.parseLong throw NumberFormatException, so endTime stays null, no
        // END child is added, and the event relies on its duration.
        try
        {
            // initialize end time
            endTime = new Time("UTC");
            endTime.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtend"))));
            addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", endTime);
        }
        catch (NumberFormatException e)
        {
            // there is no dtend
            endTime = null;
        }

        // initialize duration
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", cursor.getString(cursor.getColumnIndex("duration")));

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor.getColumnIndex("description")));

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor.getColumnIndex("title")));

        this.organizerEmail = cursor.getString(cursor.getColumnIndex("organizer"));
        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", this.organizerEmail);

        List<Time> rDates = DateTimeListEntity.parse(
                cursor.getString(cursor.getColumnIndex("rdate")), "UTC");
        addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rDates);

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", cursor.getString(cursor.getColumnIndex("rrule")));

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", cursor.getString(cursor.getColumnIndex("eventLocation")));

        this.exceptionDates = DateTimeListEntity.parse(cursor.getString(cursor.getColumnIndex("exdate")),
                "UTC");
        addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", this.exceptionDates);

        addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", cursor.getString(cursor.getColumnIndex("exrule")));

        addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", cursor.getInt(cursor.getColumnIndex(Events.ACCESS_LEVEL)));
        
        addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", cursor.getInt(cursor.getColumnIndex(Events.VISIBILITY)));
        
        // The sync_data2 column is read only on API level 14 or later; on older platforms
        // syncData2 keeps whatever was set elsewhere.
        if (android.os.Build.VERSION.SDK_INT >= 14)
        {
            this.syncData2 = cursor.getString(cursor.getColumnIndex("sync_data2"));
            Log2.verbose("org.dmfs.calendar.Event", "loaded UID  " + syncData2);
        }

        // initialize status
        if (!cursor.isNull(cursor.getColumnIndex("eventStatus")))
        {
            this.eventStatus = cursor.getInt(cursor.getColumnIndex("eventStatus"));
            
            // Applies only to a row in state 2 whose status is 0 while the adapter flag is on; for
            // example, such a row is reported with STATUS 1 and forceTentative is set so
            // storeState writes that 1 to the row.
            if (syncState == 2 && eventStatus == 0 && CalendarSyncAdapter.FORCE_TENTATIVE_STATUS)
            {
            	// new events with status 0 are stored with status 1
            	forceTentative = true;
            	this.eventStatus = 1;
            }
            
            addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", eventStatus);
        }

        // initialize is all day flag
        boolean isAllDay = !(cursor.getInt(cursor.getColumnIndex("allDay")) == 0);
        // Any nonzero allDay value counts as all-day, the same test that isAllDay uses.
        addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", cursor.getInt(cursor.getColumnIndex("allDay")) != 0);

        // for all day:
        if (isAllDay)
        {
            time.allDay = true;
            if (endTime != null)
            {
                endTime.allDay = true;
            }

            // allday exceptions
            for (Time t : this.exceptionDates)
            {
                // Only values at exactly 00:00:00 UTC are flagged all-day; for example, 2011-01-09
                // 00:00:00 UTC becomes an all-day date, while 2011-01-09 00:00:01 stays timed.
                if (t.hour == 0 && t.minute == 0 && t.second == 0 && "UTC".equals(t.timezone) && !t.allDay)
                {
                    t.allDay = true;
                }
            }

            for (Time t : rDates)
            {
                if (t.hour == 0 && t.minute == 0 && t.second == 0 && "UTC".equals(t.timezone) && !t.allDay)
                {
                    t.allDay = true;
                }
            }
        }

        // timed events are converted to the event timezone
        if (timezone != null && !isAllDay)
        {
            // Start and end were set from UTC milliseconds; switchTimezone keeps the same instant
            // but expresses it in the event zone, while all-day values stay in UTC.
            time.switchTimezone(timezone);
            if (endTime != null)
                endTime.switchTimezone(timezone);
        }

        try
        {

            int originalInstanceTimeIndex = cursor.getColumnIndex("originalInstanceTime");
            // initialize ORIGINAL_INSTANCE_TIME, if this exception has a source
            if (!cursor.isNull(originalInstanceTimeIndex) && this.originalSource != null && this.originalSource.length() > 0)
            {

                recurrenceId = new Time("UTC");
                recurrenceId.set(Long.parseLong(cursor.getString(originalInstanceTimeIndex)));

                int originalAllDay = cursor.getColumnIndex("originalAllDay");

                // The recurrence id is treated as all-day when originalAllDay is nonzero, or when
                // the event itself is all-day and the originalAllDay column is empty.
                if ((isAllDay && TextUtils.isEmpty(cursor.getString(originalAllDay))) || cursor.getInt(originalAllDay) != 0)
                {
                    /*
                     * move a recurrence id with a time to midnight, rounding up to the next day after noon
                     */
                    if (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0)
                    {
                        int m = recurrenceId.month;
                        int d = recurrenceId.monthDay;

                        // Hours strictly above 12 round up. For example, Jan 9 at 15:30 UTC
                        // becomes Jan 10, Jan 9 at 12:00 stays Jan 9, and Jan 31 at 18:00 gives
                        // day 32, which normalize rolls over to Feb 1.
                        if (recurrenceId.hour > 12)
                            d++;

                        int y = recurrenceId.year;

                        recurrenceId.clear("UTC");
                        recurrenceId.set(d, m, y);
                        recurrenceId.normalize(false);
                    }

                    recurrenceId.allDay = true;
                }

                Log2.verbose("org.dmfs.calendar.Event", "orig " + cursor.getString(originalAllDay) + " allday " + isAllDay + " origallday " + recurrenceId.allDay);

                addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);

                // True only when originalAllDay is exactly 1, since the double negation reduces to
                // a comparison with 1.
                addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", !(cursor.getInt(cursor.getColumnIndex("originalAllDay")) != 1));

            }
            else if (this.originalSource != null && this.originalSource.length() > 0)
            {

                Log2.verbose("org.dmfs.calendar.Event", "Invalid event found: Exception without exception time.\nSee below for details:");
                Log2.verbose("org.dmfs.calendar.Event", " ------------ start of event data ------------ ");
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    Log2.verbose("org.dmfs.calendar.Event", cursor.getColumnName(i) + " : " + cursor.getString(i));
                }
                Log2.verbose("org.dmfs.calendar.Event", " ------------- end of event data ------------- ");
            }
            else if (!cursor.isNull(originalInstanceTimeIndex) && cursor.getLong(originalInstanceTimeIndex) == 0)
            {
                /*
                 * record events with an invalid originalInstanceTime (0)
                 */
                Log2.warn("org.dmfs.calendar.Event",
                        "originalInstanceTime with value 0 detected! Event is: '"
                                + cursor.getString(cursor.getColumnIndex("title")) + "'");
            }

        }
        catch (NumberFormatException nfe)
        {
            // invalid originalInstanceTime or originalAllDay values are skipped silently
        }
    }

    /**
     * A null date is ignored. The EXDATE child is created together with the list when no list
     * exists, and dirty plus state 3 make the next prepareSync write the event.
     */
    public void addExceptionDate(Time exceptionDate)
    {
        if (exceptionDate == null)
        {
            return;
        }
        if (exceptionDates == null)
        {
            exceptionDates = new ArrayList<Time>();
            addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exceptionDates);
        }
        exceptionDates.add(exceptionDate);

        dirty = true;
        syncState = 3;
    }

    /**
     * Each add method appends a new child without checking for an existing key; see childValues
     * for how duplicates resolve.
     */
    public void addIntValue(String i, int intValue)
    {
        childValues.add(new VersionedValue(i, intValue));
    }

    public void addTimeValue(String identifier, Time timeValue)
    {
        childValues.add(new TimeEntity(identifier, timeValue));
    }

    /**
     * Does nothing unless the uid changes. It then records the new uid and source, and for an
     * existing row writes them through an update that also re-applies the forced status 1 and
     * syncData2; with eventId -1 only the fields change.
     */
    @Override
    public void storeState(String source, String uid) throws IOException
    {
        if (!TextUtils.equals(this.uid, uid))
        {
            this.uid = uid;
            this.source = source;
            if (this.eventId != -1)
            {
                EventWriter ew = repository.newEventWriterById(eventId);
                ContentProviderOperation.Builder b = ew.updateOperation(this.source, this.uid, isException());
                if (this.forceTentative)
                {
                    b.withValue("eventStatus", 1);
                }
                
                if (android.os.Build.VERSION.SDK_INT >= 14 && this.syncData2 != null)
                {
                    b.withValue("sync_data2", this.syncData2);
                }
                
                ew.commit();
            }
        }

    }

    public void addTimeListValue(String i, List<Time> timeListValue)
    {
        childValues.add(new TimeListEntity(i, timeListValue));
    }

    public void addBoolValue(String identifier, boolean boolValue)
    {
        childValues.add(new BooleanEntity(identifier, boolValue));
    }

    @Override
    public void applyChanges(List<SyncEntity> entities)
    {

    }

    /**
     * The mask test holds only for modes 0 and 2; for example, 3 & 2 gives 2, which is not 3, so
     * mode 3 is rejected.
     */
    @Override
    public boolean supportsMode(int mode)
    {
        return (mode & 2) == mode;
    }

    /**
     * Any ChildEntity is accepted; the SyncEntity constructor and matchesIdentifier both depend on
     * this test.
     */
    protected boolean isCompatible(SyncEntity entity)
    {
        return entity instanceof ChildEntity;
    }

    /**
     * A deleted entity removes its row and resets eventId so a later sync would insert it again.
     * Otherwise every child is scanned once into local variables while the dirty flags are
     * gathered. A dirty entity is then written as one insert or update followed by child writes,
     * and the method returns whether anything was written.
     */
    @Override
    public boolean prepareSync(Cancellation signal) throws Exception
    {
        if (deleted)
        {
            EventWriter ew = repository.newEventWriterById(eventId);
            ew.deleteOperation();
            ew.commit();
            dirty = false;
            deleted = false;
            eventId = -1;
            return true;
        }
        else
        {
            // collect all values for a later single insert operation

            String timezone = null;
            Time start = null;
            String rrule = null;
            String rdate = null;
            String duration = null;
            Time end = null;
            boolean isAllDay = false;
            String title = null;
            String description = null;
            String location = null;
            int accessLevel = 0;
            int visibility = 0;
            // A missing STATUS child writes status 1, while a missing PRIVACY or VISIBILITY child
            // writes 0.
            int status = 1;
            String exdate = null;
            String exrule = null;
            String organizer = null;
            int hasAlarm = 0;
            boolean origIsAllday = false;

            for (SyncEntity syncEntity : childValues)
            {
                if (syncEntity instanceof SyncAlarm)
                {
                    SyncAlarm alarm = (SyncAlarm) syncEntity;

                    // An alarm sets hasAlarm unless it is removed or uses method 4; changed or
                    // removed alarms make the event dirty even when hasAlarm stays 0.
                    if (!alarm.removed && alarm.getMethod() != 4)
                    {
                        hasAlarm = 1;
                    }

                    dirty |= alarm.changed;

                    dirty |= alarm.removed;
                }
                else if (syncEntity instanceof VersionedText)
                {
                    VersionedText text = (VersionedText) syncEntity;
                    dirty |= text.fromSource;

                    // The source flag is cleared as it is read, so the same text change does not
                    // mark the entity dirty again on a later call.
                    text.fromSource = false;

                    if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(text.name))
                    {
                        description = text.value;

                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(text.name))
                    {
                        title = text.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(text.name))
                    {
                        location = text.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(text.name))
                    {
                        exrule = text.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(text.name))
                    {
                        duration = text.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(text.name))
                    {
                        timezone = text.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(text.name))
                    {
                        rrule = text.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(text.name))
                    {
                        organizer = text.value;
                    }
                }
                else if (syncEntity instanceof TimeListEntity)
                {
                    TimeListEntity timeListEntity = (TimeListEntity) syncEntity;
                    dirty |= timeListEntity.dirty;
                    timeListEntity.dirty = false;

                    if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(timeListEntity.key))
                    {
                        try
                        {
                            // An empty or null list leaves exdate null, which the write then
                            // stores as a null column.
                            if (timeListEntity.times != null && timeListEntity.times.size() > 0)
                            {
                                exdate = DateTimeListEntity.format(timeListEntity.times, "UTC");
                            }
                        }
                        catch (Exception e)
                        {
                            // A formatting failure aborts the sync with the source in the message
                            // and the original error as its cause.
                            throw (Exception) new Exception("could not serialize date-times in " + source).initCause(e);
                        }
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(timeListEntity.key))
                    {
                        try
                        {
                            if (timeListEntity.times != null && timeListEntity.times.size() > 0)
                            {
                                rdate = DateTimeListEntity.format(timeListEntity.times, "UTC");
                            }
                        }
                        catch (Exception e)
                        {
                            throw (Exception) new Exception("could not serialize date-times in " + source).initCause(e);
                        }
                    }
                }
                else if (syncEntity instanceof TimeEntity)
                {
                    TimeEntity timeEntity = (TimeEntity) syncEntity;
                    dirty |= timeEntity.dirty;
                    timeEntity.dirty = false;

                    if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeEntity.key))
                    {
                        start = timeEntity.time;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timeEntity.key))
                    {
                        end = timeEntity.time;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeEntity.key))
                    {
                        recurrenceId = timeEntity.time;
                    }
                }
                else if (syncEntity instanceof BooleanEntity)
                {
                    BooleanEntity booleanEntity = (BooleanEntity) syncEntity;
                    dirty |= booleanEntity.dirty;
                    booleanEntity.dirty = false;

                    if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(booleanEntity.key))
                    {
                        isAllDay = booleanEntity.value;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(booleanEntity.key))
                    {
                        origIsAllday = booleanEntity.value;
                    }

                }
                else if (syncEntity instanceof VersionedValue)
                {
                    VersionedValue versionedValue = (VersionedValue) syncEntity;
                    dirty |= versionedValue.fromSource;
                    versionedValue.fromSource = false;

                    if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(versionedValue.name))
                    {
                        accessLevel = versionedValue.version;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(versionedValue.name))
                    {
                        status = versionedValue.version;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(versionedValue.name))
                    {
                        visibility = versionedValue.version;
                    }
                }
            }

            if (!deleted)
            {
                if (dirty)
                {
                    EventWriter ew = null;
                    ContentProviderOperation.Builder builder = null;

                    if (this.eventId != -1)
                    {
                        ew = repository.newEventWriterById(this.eventId);
                        // An existing row is updated by id and a new one is inserted; exceptions
                        // pass originalSource as their source so they refer to the master event.
                        builder = ew.updateOperation(isException() ? originalSource : source, uid, isException());
                    }
                    else
                    {
                        ew = repository.newEventWriterForUid(source);
                        builder = ew.insertOperation(isException() ? originalSource : source, uid, isException());
                    }

                    // A missing START child aborts with an IOException before any operation is
                    // committed.
                    if (start == null)
                    {
                        Log2.error("org.dmfs.calendar.Event", "no (valid) start value in " + source);
                        throw new IOException("no (valid) start value in " + source);
                    }
                    else
                    {
                        builder.withValue("dtstart", start == null ? new Date().getTime() : start.toMillis(false));
                    }

                    // Non-recurring events, with neither rrule nor rdate, store dtend, while
                    // recurring ones store a duration. For example, an all-day event without end
                    // or duration gets P1D and ends one day after its start, and a timed one gets
                    // PT1S and ends one second after.
                    if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate))
                    {
                        if (end == null)
                        {
                            if (TextUtils.isEmpty(duration))
                            {
                                if (isAllDay)
                                {
                                    duration = "P1D";
                                }
                                else
                                {
                                    duration = "PT1S";
                                }
                            }
                            Duration d = new Duration();

                            try
                            {
                                d.parse(duration);
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                                // fall back to one day for all-day events and one second otherwise
                                d = new Duration();
                                d.sign = 1;
                                if (isAllDay)
                                    d.days = 1;
                                else
                                    d.seconds = 1;
                            }

                            end = new Time("UTC");

                            end.set(d.addTo(start.toMillis(false)));
                        }
                        builder.withValue("dtend", end.toMillis(false));
                    }
                    else
                    {
                        // Derives the duration from end minus start. For example, an all-day span
                        // of 1 day 13 hours rounds to 2 days, a span of 3 hours rounds up to 1 day
                        // because days is 0, and a span computed as weeks is folded into days.
                        if (duration == null && end != null)
                        {
                            // derive the duration from start and end
                            Duration d = new Duration();
                            d.fromMillis(end.toMillis(false) - start.toMillis(false));

                            // for all-day events convert weeks into days
                            if (d.weeks != 0)
                            {
                                if (isAllDay)
                                {
                                    d.days += d.weeks * 7;
                                    d.weeks = 0;
                                }
                            }

                            if (isAllDay && (d.hours != 0 || d.minutes != 0 || d.seconds != 0))
                            {
                                // clean up: round any time part to whole days
                                if (d.hours >= 12 || d.days == 0)
                                    d.days++;
                                d.hours = 0;
                                d.minutes = 0;
                                d.seconds = 0;
                            }

                            // A zero or negative all-day span cannot become a valid duration, so
                            // it is replaced by one day.
                            if (d.toMillis() <= 0 && isAllDay)
                            {
                                // for all day events with dstart equal to dtend - add an additional day
                                // ex. dtstart = 20110109 dtend = 20110109 -> + 1 day
                                duration = "P1D";
                            }
                            else
                            {
                                duration = d.toString();
                            }
                            Log2.verbose("org.dmfs.calendar.Event", "created duration " + duration);
                        }
                        else if (isAllDay && !TextUtils.isEmpty(duration))
                        {
                            /*
                             * convert weeks into days and drop the time part
                             */

                            Duration d;

                            try
                            {
                                d = new Duration();
                                d.parse(duration);

                                // round up all granularity specs smaller than a full day
                                d.fromMillis(d.toMillis());
                                if (d.hours >= 12)
                                    d.days++;
                                d.hours = 0;
                                d.minutes = 0;
                                d.seconds = 0;

                                d.sign = 1;

                                if (d.weeks > 0)
                                {
                                    d.days += d.weeks * 7;
                                    d.weeks = 0;
                                }
                                // A duration shorter than 12 hours rounds to zero days and is
                                // stored as one day.
                                if (d.days == 0)
                                {
                                    duration = "P1D";
                                }
                                else
                                {
                                    duration = d.toString();
                                }
                            }
                            catch (ParseException e)
                            {
                                // fall back to 24 hours
                                duration = "P1D";
                            }

                            Log2.verbose("org.dmfs.calendar.Event", "normalized duration " + duration);
                        }

                        // A final guard replaces an empty duration, or any duration text
                        // containing a minus sign, with one day for all-day events or one second
                        // for timed ones.
                        if (TextUtils.isEmpty(duration) || duration.contains("-"))
                        {
                            if (isAllDay)
                                duration = "P1D";
                            else
                                duration = "PT1S";

                        }

                        builder.withValue("duration", duration);
                    }

                    // Null values are written as they are, so on an update a missing title,
                    // description, rrule or rdate clears that column.
                    builder.withValue("title", title);

                    builder.withValue("description", description);

                    builder.withValue("rrule", rrule);

                    builder.withValue("rdate", rdate);

                    builder.withValue("allDay", isAllDay ? 1 : 0);

                    Log2.verbose("org.dmfs.calendar.Event", "committing tz " + timezone);

                    builder.withValue("eventTimezone", timezone);

                    builder.withValue("eventLocation", location);

                    builder.withValue(Events.ACCESS_LEVEL, accessLevel);
                    
                    builder.withValue(Events.VISIBILITY, visibility);

                    builder.withValue("eventStatus", status);

                    // With extended data the URI points at the row id when the row exists, at the
                    // source for a new master event, and at originalSource@recurrence milliseconds
                    // for a new exception; without it both package and URI are written as null.
                    if (CalendarSyncAdapter.SUPPORTS_EXTENDED_PROPERTIES)
                    {
                        // assign the custom application data
                        String appUri = null;
                        if (hasExtendedData)
                        {
                            builder.withValue("customAppPackage", CalendarSyncAdapter.CUSTOM_APP_PACKAGE);
                            if (eventId != -1)
                            {
                            	// link to the event by event id, even if it is an exception
                                appUri = "org.dmfs.caldav.eventdetails.id:" + eventId;
                            }
                            else if (!isException())
                            {
                                appUri = "org.dmfs.caldav.eventdetails.source:" + source;
                            }
                            else
                            {
                                appUri = "org.dmfs.caldav.eventdetails.exceptionsource:" + originalSource + "@" + recurrenceId.toMillis(false);
                            }
                        }
                        else
                        {
                            // reset the package id
                            builder.withValue("customAppPackage", null);
                        }
                        builder.withValue("customAppUri", appUri);
                    }
                    
					if (android.os.Build.VERSION.SDK_INT >= 14 && this.syncData2 != null)
					{
						builder.withValue("sync_data2", this.syncData2);
					}

                    // Attendee data is reported when at least one attendee is not pending a write,
                    // and the scan stops at the first such attendee.
                    boolean hasAttendees = false;
                    for (SyncEntity child : childValues)
                    {
                        if (child instanceof SyncAttendee)
                        {
                            hasAttendees = !((SyncAttendee) child).isPendingWrite();
                            if (hasAttendees)
                            {
                                break;
                            }
                        }
                    }

                    builder.withValue("hasAttendeeData", hasAttendees);

                    // The organizer comes from the event only when it is non-empty and the adapter
                    // flag is on. Otherwise the Cancellation argument must be a
                    // CalendarResourceHolder, whose label becomes the organizer and which also
                    // overwrites hasAttendeeData with 1.
                    if (!TextUtils.isEmpty(organizer) && CalendarSyncAdapter.ORGANIZER_FROM_EVENT)
                    {
                        Log2.verbose("org.dmfs.calendar.Event", "storing organizer " + organizer);
                        builder.withValue("organizer", organizer);
                    }
                    else
                    {
                        // fall back to the organizer of the sync source
                        CalendarResourceHolder organizerEntity = (CalendarResourceHolder) signal;
                        Log2.verbose("org.dmfs.calendar.Event", "storing organizer " + organizerEntity.getLabel());
                        builder.withValue("organizer", organizerEntity.getLabel());
                        builder.withValue("hasAttendeeData", 1);
                    }

                    builder.withValue("exdate", exdate);

                    builder.withValue("exrule", exrule);

                    builder.withValue("hasAlarm", hasAlarm);

                    // Exceptions also write the instance they replace, which requires recurrenceId
                    // to be set at this point.
                    if (isException())
                    {
                        builder.withValue("originalInstanceTime", recurrenceId.toMillis(false));
                        builder.withValue("originalAllDay", origIsAllday ? 1 : 0);
                    }

                    // The event operation is committed through ew.commit before the loop below
                    // hands ew.batch to the reminder and attendee writers.
                    ew.commit();
                    for (SyncEntity child : childValues)
                    {
                        if (child instanceof SyncAlarm)
                        {
                            AlarmOperations ao = null;
                            // Existing rows attach children by eventId; new events pass -1
                            // together with the writer's back reference so the child rows link to
                            // the event inserted in the same batch.
                            if (this.eventId != -1)
                                ao = repository.newReminderWriter(this.eventId, ew.batch);
                            else
                            {
                                ao = repository.newReminderWriter(-1L, ew.batch);

                                ao.setEventBackReference(ew.getBackRef());
                            }

                            ((SyncAlarm) child).writeChanges(ao);

                        }
                        else if (child instanceof SyncAttendee)
                        {
                            AttendeeOperations ao = null;
                            if (this.eventId != -1)
                            {
                                ao = repository.newAttendeeWriter(this.eventId, ew.batch);
                            }
                            else
                            {
                                ao = repository.newAttendeeWriter(-1L, ew.batch);
                                ao.setEventBackReference(ew.getBackRef());
                            }
                            ((SyncAttendee) child).writeChanges(ao);
                        }
                        else if (CalendarSyncAdapter.SUPPORTS_EXTENDED_PROPERTIES && child instanceof AttachmentBase)
                        {

                            AttachmentBase ee = (AttachmentBase) child;
                            ee.saveTo(ew);
                        }
                    }
                    // Cleared only after all writes, so an exception thrown earlier leaves dirty
                    // set for the next attempt.
                    dirty = false;

                    return true;
                }
                else
                {
                    // Nothing changed, so the provider is not touched.
                    return false;
                }
            }
            else
            {
                EventWriter ew = repository.newEventWriterById(eventId);
                ew.deleteOperation();
                ew.commit();
                dirty = false;
                deleted = false;
                return true;
            }
        }
    }

    /**
     * Only flags the entity; the provider row is deleted by the next prepareSync.
     */
    public void markForRemoval()
    {
        this.deleted = true;
        Log2.verbose("org.dmfs.calendar.Event", "removing event " + getKey());
    }

    /**
     * Reads identity and flags from the row first, then fills the values through addFromCursor,
     * then loads reminders, extended properties and attendees through the repository, which calls
     * back into the handler methods.
     */
    @Override
    public void loadFromCursor(Cursor args)
    {
        this.eventId = args.getLong(args.getColumnIndex("_id"));
        String b64Source = args.getString(args.getColumnIndex("_sync_id"));
        // _sync_id holds the source as URL-safe Base64 without wrapping; a value that fails to
        // decode, or decodes to text not starting with "http", is logged and treated as a new
        // event with a null source.
        if (!TextUtils.isEmpty(b64Source))
        {
            try
            {
                this.source = new String(Base64.decode(b64Source, Base64.URL_SAFE | Base64.NO_WRAP));
                if (!this.source.startsWith("http"))
                {
                    Log2.warn("org.dmfs.calendar.Event",
                            "illegal source '" + this.source + "' in calendar: "
                                    + args.getLong(args.getColumnIndex("calendar_id")) + " - assuming new event");
                    this.source = null;
                }
            }
            catch (Exception e)
            {
                Log2.warn("org.dmfs.calendar.Event",
                        "illegal base-64 '" + b64Source + "' in calendar: " + args.getLong(args.getColumnIndex("calendar_id"))
                                + " - assuming new event");
                this.source = null;
            }
        }
        this.uid = args.getString(args.getColumnIndex(Events.SYNC_DATA));

        boolean deleted = (args.getInt(args.getColumnIndex("deleted")) != 0);
        // A deleted row never counts as an exception, even when IS_EXCEPTION is set.
        boolean isException = (args.getInt(args.getColumnIndex(Events.IS_EXCEPTION)) != 0) && !deleted;

        String originalEventId = args.getString(args.getColumnIndex(Events.ORIGINAL_SYNC_ID));
        // A non-empty ORIGINAL_SYNC_ID marks an exception and replaces source with the decoded
        // master source; unlike _sync_id, a decoding failure here throws an
        // IllegalArgumentException.
        if (!TextUtils.isEmpty(originalEventId))
        {
            // this event is the exception of a recurring event
            try
            {
                this.originalSource = new String(Base64.decode(originalEventId, Base64.URL_SAFE | Base64.NO_WRAP));
                this.source = this.originalSource;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + originalEventId + " Source " + this.source, e);
            }
        }
        // The sync state is fixed before addFromCursor runs because addFromCursor checks for state 2
        // when forcing the status. It maps to 4 if deleted, else 2 if there is no source, else 3
        // if it is an exception, else 1. A deleted row never counts as an exception here.
        this.syncState = deleted ? 4 : this.source == null || this.source.length() == 0 ? 2
                : isException ? 3 : 1;
        // addFromCursor needs originalSource and syncState already set; it also sets organizerEmail,
        // which the attendee loading below compares against.
        addFromCursor(args);

        loaded = true;
        // Reminder rows arrive through addAlarmFromCursor, which sets hasChildrenFromCursor, so
        // this load must run before the default-alarm check.
        repository.loadReminders(eventId, (ReminderHandler) this);

        if (!hasChildrenFromCursor && CalendarSyncAdapter.ADD_DEFAULT_ALARM)
        {
            childValues.add(new SyncAlarm());
        }

        if (CalendarSyncAdapter.SUPPORTS_EXTENDED_PROPERTIES)
        {
            this.repository.loadExtendedProperties(this.eventId, (ExtendedPropertyHandler) this);
        }
        if (CalendarSyncAdapter.ORGANIZER_FROM_EVENT)
        {
            // Attendees are loaded only with ORGANIZER_FROM_EVENT on; each one is compared with
            // the organizerEmail that addFromCursor set.
            this.repository.loadAttendees(this.eventId, (AttendeeHandler) this);
        }
    }

	/**
	 * The value is written on the next storeState or dirty prepareSync, and only on API level 14
	 * or later.
	 */
	public void setSyncData2(String syncData2)
	{
		this.syncData2 = syncData2;
	}
    
    public void addTextValue(String versionedTextClass, String versionedTextValue)
    {
        childValues.add(new VersionedText(versionedTextClass, versionedTextValue));
    }

    /**
     * Copies identity, marks the entity dirty and appends the source children through
     * insertEntity, which drops types it does not handle. Existing children are kept,
     * originalSource is copied only for exceptions, and the entity must also implement
     * SyncEndpoint or the cast fails.
     */
    @Override
    public void copyFrom(SyncEntity syncobject) throws Exception
    {
        if (syncobject instanceof ChildEntity)
        {
            ChildEntity lh = (ChildEntity) syncobject;

            this.uid = lh.getIdentifier();
            this.source = lh.getKey();
            loaded = true;
            dirty = true;
            if (lh.isException())
            {
                this.originalSource = lh.getOriginalSource();
            }
            for (SyncEntity lhe : ((SyncEndpoint) syncobject).loadEntities())
            {
                this.insertEntity(lhe);
            }

            this.syncData2 = lh.getSyncData2();
        }
        else
        {
            throw new IOException("incompatible syncclass");
        }
    }

    @Override
    public boolean hasFeature(int feature)
    {
        return (feature & 5) == feature;
    }

    /**
     * Marks that a reminder came from the provider, which suppresses the default alarm in
     * loadFromCursor.
     */
    @Override
    public void addAlarmFromCursor(Cursor alarmCursor)
    {
        SyncAlarm sa = new SyncAlarm(alarmCursor);

        hasChildrenFromCursor = true;
        childValues.add(sa);
    }

    /**
     * Only entities in state 1 match, and they need both the same key and the same uid; the cast
     * is reached only after matchesIdentifier has confirmed a ChildEntity, because the and-chain
     * stops at the first false term.
     */
    @Override
    public boolean matches(SyncEntity syncobject) throws Exception
    {
        return this.syncState == 1 && matchesIdentifier(syncobject)
                && TextUtils.equals(this.uid, ((ChildEntity) syncobject).getIdentifier());
    }

    @Override
    public SyncEntity[] loadEntities()
    {
        // Returns a new array, so later additions to childValues do not appear in it, although the
        // elements themselves are the same objects.
        return childValues.toArray(new SyncEntity[childValues.size()]);
    }

    /**
     * For example, an exception with originalSource S and a recurrence id at 1294531200000 ms
     * yields the key S@1294531200000, so each exception of one series gets a distinct key.
     */
    @Override
    public String getKey()
    {
        if (isException())
        {
            // for recurring events append the date of the exception to the source to guarantee uniqueness of the
            // source)
            return this.originalSource + "@" + recurrenceId.toMillis(false);
        }
        return this.source;
    }

    @Override
    public void addAttendeeFromCursor(Cursor cursor)
    {
        SyncAttendee holder = new SyncAttendee(cursor);
        childValues.add(holder);

        // remember if an attendee differs from the organizer
        this.hasAttendeeMismatch |= this.organizerEmail != null && !this.organizerEmail.equalsIgnoreCase(holder.getEmail());
    }

    @Override
    public boolean matchesIdentifier(SyncEntity syncEntity) throws Exception
    {
        // TextUtils.equals treats two null keys as equal, so two entities without a source and
        // without a recurrence id match by identifier.
        return isCompatible(syncEntity) && TextUtils.equals(getKey(), syncEntity.getKey());
    }

    @Override
    public int getSyncState()
    {
        return this.syncState;
    }

    /**
     * Wraps the incoming value in the local child type for its class, checked in this order.
     * Attachments also set hasExtendedData, and an unknown type returns null without adding
     * anything.
     */
    @Override
    public SyncEntity insertEntity(SyncEntity syncEntity) throws Exception
    {
        if (syncEntity instanceof AlarmEntity)
        {
            SyncAlarm alarm = new SyncAlarm(syncEntity);
            childValues.add(alarm);
            return alarm;
        }
        else if (syncEntity instanceof AttendeeEntity)
        {
            SyncAttendee attendeeentity = new SyncAttendee(syncEntity);
            childValues.add(attendeeentity);
            return attendeeentity;
        }
        else if (syncEntity instanceof SyncBoolValue)
        {
            BooleanEntity be = new BooleanEntity(syncEntity);
            childValues.add(be);
            return be;
        }
        else if (syncEntity instanceof SyncTimeValue)
        {
            TimeEntity te = new TimeEntity(syncEntity);
            childValues.add(te);
            return te;
        }
        else if (syncEntity instanceof SyncTimeListValue)
        {
            TimeListEntity te = new TimeListEntity(syncEntity);
            childValues.add(te);
            return te;
        }
        else if (syncEntity instanceof SyncTextValue)
        {
            VersionedText te = new VersionedText(syncEntity);
            childValues.add(te);
            return te;
        }
        else if (syncEntity instanceof SyncIntValue)
        {
            VersionedValue ve = new VersionedValue(syncEntity);
            childValues.add(ve);
            return ve;
        }
        else if (syncEntity instanceof ManagedAttachment)
        {
            ManagedAttachment mae = new ManagedAttachment(syncEntity);

            this.childValues.add(mae);

            this.hasExtendedData = true;

            return mae;
        }
        else if (syncEntity instanceof LinkedAttachment)
        {
            LinkedAttachment lae = new LinkedAttachment(syncEntity);

            this.childValues.add(lae);

            this.hasExtendedData = true;

            return lae;
        }
        else if (syncEntity instanceof InlineAttachment)
        {
            InlineAttachment iae = new InlineAttachment(syncEntity);

            this.childValues.add(iae);
            this.hasExtendedData = true;

            return iae;
        }
        else
        {
            return null;
        }
    }

    @Override
    public void addExtendedFromCursor(Cursor cursor)
    {
        // An attachment row is added and marks extended data; a non-attachment row or an
        // IllegalArgumentException from parsing is only logged, and the row is skipped.
        try
        {
            AttachmentBase attachment = AttachmentBase.fromCursor(cursor);

            if (attachment != null)
            {
                this.childValues.add(attachment);
                this.hasExtendedData = true;
            }
            else
            {
                Log2.debug("org.dmfs.calendar.Event", "not an extended attribute " + cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        catch (IllegalArgumentException e)
        {
            Log2.error("org.dmfs.calendar.Event", "illegal extended attribute", e);
        }
    }

    @Override
    public SyncEntity findCounterpart(SyncEntity syncEntity) throws Exception
    {
        // A linear scan that returns the first child whose matchesIdentifier accepts the argument,
        // or null when none does.
        for (SyncEntity se : childValues)
        {
            if (se.matchesIdentifier(syncEntity))
            {
                return se;
            }
        }
        return null;
    }

    @Override
    public boolean markSynced()
    {
        return false;
    }

    @Override
    public String getDescription()
    {
        // Builds the same string as getKey.
        if (this.isException())
        {
            // for recurring events append the date of the exception to the source to guarantee uniqueness of the
            // source)
            return this.originalSource + "@" + recurrenceId.toMillis(false);
        }
        return this.source;
    }

    @Override
    public void removeEntity(SyncEntity se)
    {
        // Alarms, attendees and attachments stay in the list, flagged, so prepareSync can still
        // write their removal; other values are dropped at once, so prepareSync falls back to its
        // defaults for them. An entity not in the list is ignored.
        if (this.childValues.contains(se) && se instanceof SyncAlarm)
        {
            ((SyncAlarm) se).remove();
        }
        else if (this.childValues.contains(se) && se instanceof SyncAttendee)
        {
            ((SyncAttendee) se).remove();
        }
        else if (this.childValues.contains(se) && se instanceof AttachmentBase)
        {
            ((AttachmentBase) se).markForRemoval();
        }
        else if (this.childValues.contains(se))
        {
            this.childValues.remove(se);
        }
    }

    @Override
    public boolean isException()
    {
        return !TextUtils.isEmpty(this.originalSource);
    }

    @Override
    public String getOriginalSource()
    {
        return this.originalSource;
    }

    public Time getValidRecurrenceId()
    {
        // A recurrence id is returned only in states 2 or 3, with no attendee mismatch and
        // eventStatus 2; every other case returns null.
        if (this.syncState == 2 || this.syncState == 3)
        {
            // only cancelled exceptions without attendee mismatch
            if (!this.hasAttendeeMismatch && this.eventStatus == 2)
            {
                return this.recurrenceId;
            }
        }
        return null;
    }

    public void markSyncStateNone()
    {
        // State 4 is the value loadFromCursor uses for deleted rows, and matches returns false for
        // it.
        this.syncState = 4;
    }

    @Override
    public String getSyncData2()
    {
        return syncData2;
    }
}
