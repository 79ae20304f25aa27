package org.dmfs.dav;

import java.util.Set;

import org.dmfs.dav.elements.WebDav;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildObjectBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;


/**
 * Properties of principals.
 */
public final class PrincipalProperties
{
	public final static class Common
	{
		/**
		 * CALDAV:calendar-home-set, the hrefs of the collections holding the calendars of a principal.
		 */
		public final static Encoding<Set<String>> calendarHomeSet = Encoding.register(
			QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-home-set"), new SetObjectBuilder<String>(WebDav.HREF));

		/**
		 * DAV:group-membership, the hrefs of the groups (for instance calendar proxy groups) a principal is a member of.
		 */
		public final static Encoding<Set<String>> proxyGroup = Encoding.register(QualifiedName.get("DAV:", "group-membership"),
			new SetObjectBuilder<String>(WebDav.HREF));

		/**
		 * DAV:principal-URL, the href of the principal of a resource.
		 */
		@SuppressWarnings("unchecked")
		public final static Encoding<String> principalUrl = Encoding.register(QualifiedName.get("DAV:", "principal-URL"),
			new ChildObjectBuilder(WebDav.HREF));
	}
}
