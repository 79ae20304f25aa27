package org.dmfs.icalendar;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.calendarsync.CalendarResourceHolder;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.CalDavClient.UploadResult;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.icalendar.TimezoneLibrary;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTimezone;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.ChildEntity;
import org.dmfs.sync.entities.calendar.TaskEntity;
import org.dmfs.sync.entities.calendar.SyncTask;

/**
 * Adapts a VCalendar resource on a CalDAV server to the sync framework.
 */
public class VCalendarAdapter implements TaskEntity, SyncEndpoint
{

	/**
	 * Runs once when the class is first used, so VCalendar.initialize() has run before any adapter
	 * parses or creates calendar data.
	 */
	static
	{
		// make sure the classes are loaded
		VCalendar.initialize();
	}

	/**
	 * All components in the VCalendar. Each will be adapted to a local calendar entry.
	 */
	private ArrayList<ComponentAdapter> items = new ArrayList<ComponentAdapter>();

	/**
	 * The status of this VCalendar.
	 */
	private int status = 5;

	/**
	 * The parent calendar.
	 */
	private TaskEntity parentSync = null;

	/**
	 * The VCalendar that this adapter belongs to.
	 */
	private VCalendar calendar = null;

	/**
	 * The CalDAV href the VCalendar should be stored to.
	 */
	private String href = null;
	/**
	 * The CalDAV etag of the VCalendar currently stored at {@link #href}.
	 */
	private String etag = null;

	/**
	 * {@code true} if this VCalendar resource was deleted and is waiting for removal from the CalDAV server.
	 */
	private boolean deleted = false;

	/**
	 * {@code true} if the VCalendar has changes that need to be committed, e.g. after items have been added or deleted.
	 */
	private boolean changed = false;

	/**
	 * The UID of the components in the VCalendar.
	 */
	private String uid = "";

	/**
	 * The CalDavClient used to communicate with the CalDAV server
	 */
	private final CalDavClient davCollection;

	/**
	 * A component of this VCalendar that is not complete.
	 */
	private ComponentAdapter unresolved;

	/**
	 * Creates a new adapter for a VCalendar given its href and etag
	 * 
	 * @param list
	 *            The CalDavClient used to communicate with the CalDAV server.
	 * @param href
	 *            The href from which the VCalendar data can be loaded.
	 * @param etag
	 *            The initial etag of the VCalendar
	 * @param status
	 *            The initial state of the VCALENDAR entry
	 */
	public VCalendarAdapter(CalDavClient list, String href, String etag, int status)
	{
		super();
		this.href = href;
		this.etag = etag;
		this.davCollection = list;
		this.status = status;
	}

	/**
	 * Creates an adapter for a list with no stored resource yet. The empty calendar must exist
	 * before copyFrom, so insertEntity has a calendar to add to and loadCalendar finds
	 * nothing to fetch. Throws IOException if se is not a TaskEntity.
	 */
	public VCalendarAdapter(SyncEntity se, CalDavClient dc) throws Exception
	{
		if (!isCompatible(se))
			throw new IOException("incompatible syncClass");
		this.href = ((TaskEntity) se).getKey();
		this.davCollection = dc;
		if (this.calendar == null)
		{
			this.calendar = (VCalendar) ComponentRegistry.createComponent("VCALENDAR", 29);
			this.changed = true;
		}
		this.status = 6;
		this.copyFrom(se);
	}

	@Override
	public String getIdentifier()
	{

		// The etag serves as identifier, compared against the other side in isSameEntry.
		return this.etag;
	}

	@Override
	public String getHashFor(String key)
	{
		return null;
	}

	@Override
	public void storeState(String key, String data)
	{

	}

	@Override
	public void applyChanges(List<SyncEntity> entities)
	{

	}

	@Override
	public boolean supportsMode(int sel)
	{
		// Only selectors 0 and 1 pass; any bit outside 1 changes the masked value.
		return (sel & 1) == sel;
	}

	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return syncEntity instanceof TaskEntity;
	}

	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		// Once status is 4 the resource is never touched again and reports no change.
		if (status == 4)
			return false;
		// A pending delete goes before any upload; setting status 4 turns later calls into no-ops.
		if (this.deleted)
		{
			Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "removing VCalendar " + this.href);
			davCollection.deleteItem(href);
			// now it is removed from the CalDAV server
			this.deleted = false;
			this.changed = false;
			this.status = 4;
			return true;
		}
		// One definition per time zone in use; ids that TimezoneLibrary cannot resolve are left
		// out and only logged, except for UTC.
		Map<String, Component> timezones = new HashMap<String, Component>();

		for (ComponentAdapter component : items)
		{
			String tzid = component.getTimezoneId();
			Component timezone;
			if (!TextUtils.isEmpty(tzid) && !timezones.containsKey(tzid) && (timezone = TimezoneLibrary.getTimezone(tzid)) != null)
			{
				timezones.put(tzid, timezone);
			}
			else
			{
				if (tzid != null && !timezones.containsKey(tzid) && !"Etc/UTC".equalsIgnoreCase(tzid) && !"UTC".equals(tzid))
				{
					// no need to warn if tzid is UTC
					Log2.w("org.dmfs.icalendaradapter.VCalendarAdapter", "could not find definition for time zone: " + tzid + " in " + this.href);
				}
			}
			// The non-short-circuit |= makes every component prepare and flush even after changed
			// is already true.
			changed |= component.prepareSync(cancellation);
			component.flush();
		}

		if (changed)
		{
			Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "commiting VCalendar " + this.href);
			// Old VTIMEZONEs are dropped first so the upload carries exactly the zones collected
			// above; zones no longer referenced disappear.
			if (this.calendar.getComponents(VTimezone.class) != null)
			{
				// remove all previous timezone descriptions
				for (Component timezone : calendar.getComponents(VTimezone.class))
				{
					this.calendar.removeComponent(timezone);
				}
			}
			// add the time zones in use
			for (Component timezone : timezones.values())
			{
				this.calendar.addComponent(timezone);
			}

			// An empty href means the resource was never stored, so a new uid and href are
			// generated and the resource is created.
			if (TextUtils.isEmpty(this.href))
			{
				boolean success = false;
				// Up to 5 attempts. Network and TLS errors are rethrown as they are after the
				// fifth failure; any other exception is logged and wrapped in an IOException after
				// the fifth.
				int retries = 5;
				do
				{

					// Each attempt gets a fresh uid, a random UUID followed by the current time in
					// milliseconds, and every component and the href follow it.
					uid = UUID.randomUUID().toString() + "." + System.currentTimeMillis();
					for (ComponentAdapter comp : items)
					{
						comp.setUid(uid);
					}
					this.href = davCollection.normalizeUrl(uid + ".ics");

					Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "uploading event " + this.href);
					try
					{
						UploadResult result = this.davCollection.createEvent((CalendarResourceHolder) cancellation, href, this.calendar);

						// The server may store the resource under a different href, so its answer
						// replaces the generated one.
						this.href = result.href;
						this.etag = result.etag;
						success = true;
					}
					catch (ConnectTimeoutException e)
					{
						if (--retries <= 0)
						{
							throw e;
						}
					}
					catch (UnknownHostException e)
					{
						if (--retries <= 0)
						{
							throw e;
						}
					}
					catch (SocketTimeoutException e)
					{
						if (--retries <= 0)
						{
							throw e;
						}
					}
					catch (SocketException e)
					{
						if (--retries <= 0)
						{
							throw e;
						}
					}
					catch (SSLProtocolException e)
					{
						if (--retries <= 0)
						{
							throw e;
						}
					}
					catch (SSLException e)
					{
						if (--retries <= 0)
						{
							throw e;
						}
					}
					catch (Exception e)
					{
						--retries;
						Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "error uploading new icalendar file, remaining tries: " + retries);
						e.printStackTrace();
						if (retries <= 0)
							throw (IOException) new IOException("could not upload event").initCause(e);
					}
				}
				while (!success);

				this.status = 1;

				Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "ETAG: " + this.etag);
				// The parent gets the new uid and the etag under the new href, so the next sync
				// can match it in isSameEntry.
				if (parentSync != null)
				{
					if (parentSync instanceof TaskEntity)
					{
						parentSync.setUid(this.uid);
					}
					((SyncEndpoint) parentSync).storeState(getKey(), etag);
				}
			}
			else
			{
				// Existing resource: components get the uid kept from loading, and the update
				// sends the known etag and stores the returned one.
				for (ComponentAdapter component : items)
				{
					component.setUid(uid);
				}

				Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "updating " + href);
				this.etag = this.davCollection.updateEvent((CalendarResourceHolder) cancellation, href, etag, this.calendar);
				this.status = 1;
				if (parentSync != null)
				{
					((SyncEndpoint) parentSync).storeState(getKey(), etag);
				}
			}
		}

		// Reports whether anything was committed and clears the flag for the next round.
		boolean result = this.changed;
		this.changed = false;
		return result;
	}

	/**
	 * Try to load the calendar data from the CalDAV server.
	 * 
	 * @throws Exception
	 */
	public void loadCalendar() throws Exception
	{
		// Fetches at most once: not when calendar data is present, status is 6 or href is empty. A
		// null response becomes a SyncException.
		if (calendar == null && status != 6 && !TextUtils.isEmpty(href))
		{
			this.calendar = davCollection.fetchCalendar(this.href);
			if (calendar == null)
			{
				Log2.e("org.dmfs.icalendaradapter.VCalendarAdapter", "no calendar data returned for " + this.href);
				throw new SyncException("no calendar data returned for " + this.href);
			}
			// An etag passed in from the collection listing is kept; the calendar's own etag is
			// used only when none was given.
			if (TextUtils.isEmpty(etag))
			{
				etag = this.calendar.getEtag();
			}

			try
			{
				// try to load as VEVENT
				Set<Component> components = this.calendar.getComponents(VEvent.class);
				// VEVENTs take precedence; VTODOs are read only when the resource holds no VEVENT.
				if (components != null && components.size() > 0)
				{
					for (Component vev : components)
					{
						VEventAdapter vea = new VEventAdapter(this.calendar, (VEvent) vev, this.href, this.etag, this.status);
						if (!vea.isException())
						{
							// If several components are incomplete, the last one wins and its uid
							// becomes the resource uid.
							this.unresolved = vea;
							this.uid = unresolved.uid;
						}
						this.items.add(vea);
					}
				}
				else
				{
					// try to load as VTODO
					components = this.calendar.getComponents(VTodo.class);
					if (components != null && components.size() > 0)
					{
						for (Component vev : components)
						{
							VTodoAdapter vea = new VTodoAdapter(this.calendar, (VTodo) vev, this.href, this.etag, this.status);
							if (!vea.isException())
							{
								this.unresolved = vea;
								this.uid = unresolved.uid;
							}
							this.items.add(vea);
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new Exception("Could not process calendar data in " + this.href, e);
			}
			// Without an incomplete component the uid comes from the first one loaded.
			if (unresolved == null && this.items.size() > 0)
			{
				this.uid = this.items.get(0).uid;
				Log2.i("org.dmfs.icalendaradapter.VCalendarAdapter", "getting uid from first exception");
			}

			if (unresolved != null)
			{
				// if the incomplete component needs a resync, fix the recurrence ids of the complete ones
				for (ComponentAdapter vea : items)
				{
					if (vea instanceof VEventAdapter && vea.isException() && unresolved.needsResync)
					{
						((VEventAdapter) vea).fixRecurrenceId();
					}
				}
			}
		}
	}

	@Override
	public void setUid(String id)
	{
	}

	@Override
	public void copyFrom(SyncEntity sync) throws Exception
	{
		if (!(sync instanceof TaskEntity))
			throw new IOException("incompatible syncclass");
		// Components loaded so far are marked deleted before the parent's entries are inserted, so
		// the resource ends up mirroring the parent list.
		for (SyncEntity entity : this.loadEntities())
		{
			if (entity instanceof VEventAdapter)
			{
				((VEventAdapter) entity).markDeleted();
			}
			if (entity instanceof VTodoAdapter)
			{
				((VTodoAdapter) entity).markDeleted();
			}
		}
		TaskEntity list = (TaskEntity) sync;
		for (SyncEntity entry : list.getEntities())
		{
			insertEntity(entry);
		}
		this.parentSync = list;
		this.changed = true;
	}

	@Override
	public boolean hasFeature(int sel)
	{
		// True for 0, 1, 4 and 5; any other bit gives false.
		return (sel & 5) == sel;
	}

	@Override
	public boolean matches(SyncEntity othersync) throws Exception
	{
		// Equal only when the other is in state 1, is a TaskEntity with the same href, and its
		// identifier equals this etag; two null etags count as equal.
		if (!(othersync.getSyncState() == 1 && this.matchesIdentifier(othersync)))
		{
			return false;
		}
		return TextUtils.equals(etag, ((TaskEntity) othersync).getIdentifier());
	}

	@Override
	public SyncEntity[] loadEntities() throws Exception
	{
		// load data
		if (items.size() == 0)
		{
			// loadCalendar itself returns early once calendar data is set, so an empty resource is
			// not fetched again.
			loadCalendar();
		}
		return items.toArray(new SyncEntity[items.size()]);
	}

	/**
	 * Returns the href of the main entry.
	 */
	@Override
	public String getKey()
	{
		return this.href;
	}

	@Override
	public boolean matchesIdentifier(SyncEntity other) throws Exception
	{
		return isCompatible(other) && TextUtils.equals(this.href, other.getKey());
	}

	@Override
	public int getSyncState()
	{
		return this.status;
	}

	@Override
	public SyncEntity insertEntity(SyncEntity se) throws Exception
	{
		ComponentAdapter adapter = null;
		if (se instanceof ChildEntity)
		{
			adapter = new VEventAdapter(se, calendar);
		}
		else if (se instanceof SyncTask)
		{
			adapter = new VTodoAdapter(se, calendar);
		}
		else
			throw new InvalidClassException("unexpected class");
		this.items.add(adapter);
		if (!adapter.isException())
		{
			unresolved = adapter;
		}
		// The new component gets the current uid, which stays "" until the first upload assigns
		// one.
		adapter.setUid(uid);
		changed = true;

		return adapter;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		for (SyncEntity se : items)
		{
			if (se.matchesIdentifier(entity))
				return se;
		}
		return null;
	}

	@Override
	public boolean markSynced()
	{
		// The &= does not short-circuit, so every component is asked to release even after one
		// refuses; calendar data is dropped only if all agree.
		boolean released = !deleted && !changed && status != 6;
		for (SyncEntity se : items)
		{
			released &= se.markSynced();
		}
		if (released)
		{
			calendar = null;
		}
		return released;
	}

	@Override
	public String getDescription()
	{
		return this.href;
	}

	@Override
	public void removeEntity(SyncEntity deleteEntity)
	{
		// Entities outside this resource are ignored; a component is only marked, and the server
		// change happens at the next commit.
		if (this.items.contains(deleteEntity))
		{
			if (deleteEntity instanceof VEventAdapter)
			{
				((VEventAdapter) deleteEntity).markDeleted();
				this.changed = true;
			}
			if (deleteEntity instanceof VTodoAdapter)
			{
				((VTodoAdapter) deleteEntity).markDeleted();
				this.changed = true;
			}
		}
	}

	@Override
	public Set<SyncEntity> getEntities() throws Exception
	{
		if (items.size() == 0)
		{
			// try to load the entities first
			try
			{
				this.loadCalendar();
			}
			catch (Exception e)
			{
				// Load errors are rethrown only when CalendarSyncAdapter.rethrowErrors is set;
				// otherwise the possibly empty set is returned. The set is a copy of items.
				if (CalendarSyncAdapter.rethrowErrors)
				{
					throw e;
				}
				else
				{
					// simply print the stacktrace if the exception can't be
					// rethrown
					e.printStackTrace();
				}
			}
		}
		return new HashSet<SyncEntity>(items);
	}

	/**
	 * The server resource is deleted at the next prepareSync.
	 */
	public void markDeleted()
	{
		this.deleted = true;
		this.changed = true;
	}

}
