package org.dmfs.dav.sharing;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;


/**
 * Properties of shared calendars.
 */
public final class SharingProperties
{
	public final static class Extras
	{
		/**
		 * CS:invite, the sharing invitations of a calendar.
		 */
		public final static Encoding<String> sharingInvite = Encoding.register(QualifiedName.get("http://calendarserver.org/ns/", "invite"),
			StringObjectBuilder.INSTANCE);
	}
}
