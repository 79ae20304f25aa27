package org.dmfs.icalendar;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.calendarsync.TimeEntity;
import org.dmfs.calendarsync.TimeListEntity;
import org.dmfs.calendarsync.BooleanEntity;
import org.dmfs.calendarsync.VersionedValue;
import org.dmfs.calendarsync.VersionedText;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;

/**
 * A generic adapter for VComponents.
 */
public abstract class ComponentAdapter implements SyncEntity, SyncEndpoint
{

	/**
	 * Read directly by VCalendarAdapter to pick the uid of the whole resource.
	 */
	public String uid;
	/**
	 * Checked by VCalendarAdapter on the incomplete component; when set, the complete components
	 * get fixRecurrenceId.
	 */
	public boolean needsResync;
	/**
	 * A list for the properties of the underlying VComponent.
	 */
	final List<SyncEntity> properties = new ArrayList<SyncEntity>();

	@Override
	public String getIdentifier()
	{
		return null;
	}

	/**
	 * Add an int property using a given property title.
	 * 
	 * @param title
	 *            The name of the property as object title.
	 * @param property
	 *            The value of the property as int
	 */
	public void addIntProperty(String title, int property)
	{
		properties.add(new VersionedValue(title, property));
	}

	/**
	 * Add a TimeEntity by property using a given property title.
	 * 
	 * @param title
	 *            The name of the property as object title.
	 * @param property
	 *            The value of the property as Time
	 */
	public void addTimeProperty(String title, Time property)
	{
		properties.add(new TimeEntity(title, property));
	}

	@Override
	public void storeState(String key, String data)
	{

	}

	/**
	 * Add a TimeList by property using a given property title.
	 * 
	 * @param title
	 *            The name of the property as object title.
	 * @param property
	 *            The values of the property as list of Time objects.
	 */
	public void addTimeListProperty(String title, List<Time> property)
	{
		properties.add(new TimeListEntity(title, property));
	}

	public void addBooleanProperty(String title, boolean property)
	{
		properties.add(new BooleanEntity(title, property));
	}

	@Override
	public void applyChanges(List<SyncEntity> entities)
	{
	}

	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		// Returning false adds nothing to VCalendarAdapter's changed flag unless a subclass
		// overrides this.
		return false;
	}

	/**
	 * Returns the time zone id used by this component, may be {@code null}.
	 */
	public abstract String getTimezoneId();

	/**
	 * Called on every component before each upload so all share one uid.
	 */
	public abstract void setUid(String uid) throws EntityNotFoundException;

	/**
	 * Add a text property using a given property title.
	 * 
	 * @param title
	 *            The name of the property as object title.
	 * @param property
	 *            The value of the property as string
	 */
	public void addTextProperty(String title, String property)
	{
		properties.add(new VersionedText(title, property));
	}

	@Override
	public boolean hasFeature(int sel)
	{
		// No selector passes, not even 0.
		return false;
	}

	@Override
	public SyncEntity[] loadEntities() throws Exception
	{
		return null;
	}

	@Override
	public SyncEntity insertEntity(SyncEntity se) throws Exception
	{
		return null;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		return null;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	@Override
	public void removeEntity(SyncEntity deleteEntity)
	{

	}

	/**
	 * An incomplete component becomes VCalendarAdapter's unresolved one.
	 */
	public abstract boolean isException() throws Exception;

	/**
	 * Called right after prepareSync for each component and before the calendar is uploaded.
	 */
	public abstract void flush();

}
