package org.dmfs.dav.account;

import java.util.Set;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.QualifiedNameBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;


/**
 * Properties of the collections of an account.
 */
public final class AccountProperties
{
	/**
	 * The properties a calendar collection is recognized by.
	 */
	public final static class Aliases
	{
		/**
		 * DAV:resourcetype, the names of the types of a resource (a calendar has DAV:collection and CALDAV:calendar).
		 */
		public final static Encoding<Set<QualifiedName>> calendarProperty = Encoding.register(QualifiedName.get("DAV:", "resourcetype"),
			new SetObjectBuilder<QualifiedName>(QualifiedNameBuilder.INSTANCE));

		/**
		 * The Apple calendar-color property.
		 */
		public final static Encoding<String> calendarColorProperty = Encoding.register(QualifiedName.get("http://apple.com/ns/ical/", "calendar-color"),
			StringObjectBuilder.INSTANCE);
	}
}
