package org.dmfs.dav.scheduling;

import java.util.Set;

import org.dmfs.dav.elements.WebDav;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.SetObjectBuilder;


/**
 * Properties of CalDAV scheduling (RFC 6638).
 */
public final class SchedulingProperties
{
	/**
	 * Properties of a calendar user.
	 */
	public final static class UserProperties
	{
		/**
		 * CALDAV:calendar-user-address-set, the hrefs of the addresses of a calendar user.
		 */
		public final static Encoding<Set<String>> calendarUserAddress = Encoding.register(
			QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-user-address-set"), new SetObjectBuilder<String>(WebDav.HREF));
	}
}
