package org.dmfs.dav.properties.calendarserver;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;


/**
 * Properties in the calendarserver.org namespace.
 */
public final class CalendarServerProperties
{
	/**
	 * CS:getctag, changes whenever the contents of the calendar change.
	 */
	public final static Encoding<String> calendarServerProperty = Encoding.register(QualifiedName.get("http://calendarserver.org/ns/", "getctag"),
		StringObjectBuilder.INSTANCE);
}
