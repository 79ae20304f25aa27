package org.dmfs.dav.properties;

import org.dmfs.dav.account.AccountProperties;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;

import java.util.Map;


/**
 * Keys of the values kept in a collection's sync data.
 */
public final class DavKeys
{
	/**
	 * The properties of a collection that wait to be written to the server.
	 */
	public final static Encoding<PropertyCollection> PROPERTIES = Encoding.register(
		QualifiedName.get("http://dmfs.org/ns/dav-entity-operations", "properties"), new AbstractObjectBuilder<PropertyCollection>()
		{
			@Override
			public PropertyCollection get(Encoding<PropertyCollection> encoding, PropertyCollection reuse, ParserContext context)
			{
				return new PropertyCollection();
			}


			@Override
			public Encoding<?> childEncoding(Encoding<PropertyCollection> encoding, QualifiedName child)
			{
				// the colour, written by the unregistered CalendarExtensions.Properties.color, is read back as the string it was written as, also
				// while nothing has registered its name yet
				return child == AccountProperties.Aliases.calendarColorProperty.name ? AccountProperties.Aliases.calendarColorProperty : null;
			}


			@Override
			public <V> PropertyCollection updateChild(Encoding<PropertyCollection> encoding, PropertyCollection value, Encoding<V> child, V childValue,
				ParserContext context)
			{
				value.put(child, childValue);
				return value;
			}


			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void writeChildren(Encoding<PropertyCollection> encoding, PropertyCollection value, XmlObjectSerializer.ChildWriter out,
				SerializerContext context) throws SerializerException
			{
				// removals have no value to write, they are not kept
				for (Map.Entry<Encoding, Object> property : value.getUpdates().entrySet())
				{
					out.writeChild(property.getKey(), property.getValue(), context);
				}
			}
		});


	private DavKeys()
	{
	}
}
