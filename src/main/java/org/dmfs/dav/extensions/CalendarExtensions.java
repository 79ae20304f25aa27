package org.dmfs.dav.extensions;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * Calendar properties of common server extensions.
 */
public final class CalendarExtensions
{
	private CalendarExtensions()
	{
	}


	/**
	 * The {@link Encoding}s of the extension properties.
	 */
	public final static class Properties
	{
		/**
		 * The Apple calendar-color property as an Android color (ARGB), written as <code>#RRGGBBAA</code>. It's not registered, so responses
		 * still read this element as the string of {@link org.dmfs.dav.account.AccountProperties.Aliases#calendarColorProperty}.
		 */
		public final static Encoding<Integer> color = Encoding.unregistered(QualifiedName.get("http://apple.com/ns/ical/", "calendar-color"),
			new AbstractObjectBuilder<Integer>()
			{
				@Override
				public void writeChildren(Encoding<Integer> encoding, Integer value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
					throws SerializerException
				{
					out.writeText(String.format("#%06X%02X", value & 0xffffff, value >>> 24), context);
				}
			});
	}
}
