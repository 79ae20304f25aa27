package org.dmfs.dav.resources;

import android.net.Uri;

import org.dmfs.calendarsync.Mutators;
import org.dmfs.dav.reports.SupportedReports;
import org.dmfs.filter.Filter;
import org.dmfs.sources.PrincipalSource;


/**
 * A calendar collection, either a CalDAV calendar or a subscribed WebCal feed.
 */
public abstract class AbstractCalendarResource implements DisplayNamed
{
	/**
	 * The iCalendar component types a calendar may hold.
	 */
	public enum ComponentType
	{
		VEVENT, VTODO, VJOURNAL, VFREEBUSY, VTIMEZONE;
	}


	/**
	 * The URI of this calendar.
	 */
	public abstract Uri getUri();


	/**
	 * The description of this calendar, may be <code>null</code>.
	 */
	public abstract String getDescription();


	/**
	 * Set the display name of this calendar.
	 */
	public abstract void setDisplayName(String displayName);


	/**
	 * The color of this calendar or <code>null</code> if it has none.
	 */
	public abstract Integer getColor();


	/**
	 * Set the color of this calendar.
	 */
	public abstract void setColor(int color);


	/**
	 * The version of the calendar contents (a sync token, ctag or etag), changes whenever the contents change.
	 */
	public abstract String getVersion();


	/**
	 * The capabilities of the server regarding this calendar.
	 */
	public abstract Mutators getMutators();


	/**
	 * The principals this calendar is shared with.
	 */
	public abstract PrincipalSource<Principal> getPrincipals();


	/**
	 * Whether this calendar matches the given filter.
	 */
	public abstract boolean matches(Filter selector);


	/**
	 * Whether this calendar may hold components of the given type.
	 */
	public abstract boolean supportsComponent(ComponentType component);


	/**
	 * Whether the given type is the only component type this calendar holds.
	 */
	public abstract boolean isOnlyComponent(ComponentType component);


	/**
	 * Whether the server supports the given report on this calendar. Unless a subclass knows better it doesn't.
	 */
	public boolean supportsReport(SupportedReports.Report report)
	{
		return false;
	}


	/**
	 * The topic of this calendar at the push server, <code>null</code> if the calendar can't be pushed.
	 */
	public String getPushTopic()
	{
		return null;
	}
}
