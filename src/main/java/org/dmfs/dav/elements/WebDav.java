/*
 * Registers DAV: element encodings that read multistatus replies into MultiStatus and DavResponse
 * objects, and that write PropFind and PropertyUpdate values as propfind and propertyupdate
 * bodies. While parsing, each propstat's prop map and status are collected into a PropStat. The
 * response builder then merges it: every property's status is recorded, but values are kept only
 * for status 200. Writing uses short-lived unregistered encodings from empty, names and wrapper to
 * produce the nested elements.
 */
package org.dmfs.dav.elements;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.http.HttpMethod;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ElementMapObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * The WebDAV (RFC 4918) methods and the elements of their bodies.
 */
public final class WebDav
{
	public final static String NAMESPACE = "DAV:";

	public final static HttpMethod METHOD_PROPFIND = HttpMethod.newMethod("PROPFIND");
	public final static HttpMethod METHOD_PROPPATCH = HttpMethod.newMethod("PROPPATCH");

	/**
	 * String-valued elements; the response and multistatus builders trim HREF and SYNC_TOKEN
	 * themselves.
	 */
	public final static Encoding<String> HREF = Encoding.register(QualifiedName.get(NAMESPACE, "href"), StringObjectBuilder.INSTANCE);
	public final static Encoding<String> STATUS = Encoding.register(QualifiedName.get(NAMESPACE, "status"), StringObjectBuilder.INSTANCE);
	public final static Encoding<String> SYNC_TOKEN = Encoding.register(QualifiedName.get(NAMESPACE, "sync-token"), StringObjectBuilder.INSTANCE);

	/**
	 * A prop element: the properties by their {@link Encoding}. Properties without a registered {@link Encoding} are skipped.
	 */
	public final static Encoding<Map<Encoding<?>, Object>> PROP = Encoding.register(QualifiedName.get(NAMESPACE, "prop"), new ElementMapObjectBuilder(16));

	/**
	 * A propstat element, read into a response under construction.
	 */
	private final static Encoding<PropStat> PROPSTAT = Encoding.register(QualifiedName.get(NAMESPACE, "propstat"), new AbstractObjectBuilder<PropStat>()
	{
		// Ignores reuse; each propstat starts as a fresh holder with status -1.
		@Override
		public PropStat get(Encoding<PropStat> encoding, PropStat reuse, ParserContext context)
		{
			return new PropStat();
		}


		@SuppressWarnings("unchecked")
		@Override
		public <V> PropStat updateChild(Encoding<PropStat> encoding, PropStat value, Encoding<V> child, V childValue, ParserContext context)
		{
			// Children are matched by identity against the registered constants, and any other
			// child is ignored.
			if (child == PROP)
			{
				value.properties = (Map<Encoding<?>, Object>) childValue;
			}
			else if (child == STATUS)
			{
				// For example, "HTTP/1.1 404 Not Found" gives 404.
				value.status = statusCode((String) childValue);
			}
			return value;
		}
	});

	public final static Encoding<DavResponse> RESPONSE = Encoding.register(QualifiedName.get(NAMESPACE, "response"), new AbstractObjectBuilder<DavResponse>()
	{
		@Override
		public DavResponse get(Encoding<DavResponse> encoding, DavResponse reuse, ParserContext context)
		{
			// Reuses the passed object after clear(), otherwise creates a new one.
			if (reuse == null)
			{
				return new DavResponse();
			}
			reuse.clear();
			return reuse;
		}


		@Override
		public <V> DavResponse updateChild(Encoding<DavResponse> encoding, DavResponse value, Encoding<V> child, V childValue, ParserContext context)
		{
			if (child == HREF)
			{
				// Trimming drops the whitespace and line breaks that servers often put around href
				// text.
				value.href = ((String) childValue).trim();
			}
			else if (child == STATUS)
			{
				value.status = statusCode((String) childValue);
			}
			else if (child == PROPSTAT)
			{
				PropStat propStat = (PropStat) childValue;
				// A propstat without a prop element adds nothing.
				if (propStat.properties != null)
				{
					for (Map.Entry<Encoding<?>, Object> property : propStat.properties.entrySet())
					{
						// Every property gets its status, for example 404 for one the server
						// lacks. If a property shows up in two propstats, the later one wins.
						value.propertyStatus.put(property.getKey(), propStat.status);
						// Only 200 values are stored, so properties holds found values only; a
						// propstat without a status element stays at -1 and its values are
						// dropped.
						if (propStat.status == 200)
						{
							value.properties.put(property.getKey(), property.getValue());
						}
					}
				}
			}
			return value;
		}
	});

	public final static Encoding<MultiStatus> MULTISTATUS = Encoding.register(QualifiedName.get(NAMESPACE, "multistatus"),
		new AbstractObjectBuilder<MultiStatus>()
		{
			@Override
			public MultiStatus get(Encoding<MultiStatus> encoding, MultiStatus reuse, ParserContext context)
			{
				return new MultiStatus();
			}


			@Override
			public <V> MultiStatus updateChild(Encoding<MultiStatus> encoding, MultiStatus value, Encoding<V> child, V childValue, ParserContext context)
			{
				if (child == RESPONSE)
				{
					// Each finished response is appended to the multistatus.
					value.responses.add((DavResponse) childValue);
				}
				else if (child == SYNC_TOKEN)
				{
					value.syncToken = ((String) childValue).trim();
				}
				return value;
			}
		});

	public final static Encoding<PropFind> PROPFIND = Encoding.register(QualifiedName.get(NAMESPACE, "propfind"), new AbstractObjectBuilder<PropFind>()
	{
		@Override
		public void writeChildren(Encoding<PropFind> encoding, PropFind value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
			throws SerializerException
		{
			// propname excludes the other forms, so allProp and properties are not written.
			if (value.propName)
			{
				out.writeChild(empty(NAMESPACE, "propname"), null, context);
				return;
			}
			if (value.allProp)
			{
				out.writeChild(empty(NAMESPACE, "allprop"), null, context);
			}
			if (!value.properties.isEmpty())
			{
				// Listed properties go in include alongside allprop and in prop otherwise. For
				// example, allProp plus one property gives <allprop/><include><x/></include>.
				out.writeChild(names(value.allProp ? "include" : "prop"), value.properties, context);
			}
		}
	});

	public final static Encoding<PropertyUpdate> PROPERTYUPDATE = Encoding.register(QualifiedName.get(NAMESPACE, "propertyupdate"),
		new AbstractObjectBuilder<PropertyUpdate>()
		{
			@Override
			public void writeChildren(Encoding<PropertyUpdate> encoding, PropertyUpdate value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
				throws SerializerException
			{
				if (!value.updates.isEmpty())
				{
					Map<Encoding<?>, Object> updates = new HashMap<Encoding<?>, Object>(value.updates);
					out.writeChild(wrapper("set"), updates, context);
				}
				if (!value.removals.isEmpty())
				{
					Map<Encoding<?>, Object> removals = new HashMap<Encoding<?>, Object>();
					for (Encoding<?> property : value.removals)
					{
						// A removal carries no value, so each property is written as an empty
						// element with its own name, keyed to null.
						removals.put(empty(property.name.namespace, property.name.name), null);
					}
					out.writeChild(wrapper("remove"), removals, context);
				}
			}
		});


	/**
	 * Returns the status code of a status line like "HTTP/1.1 200 OK", -1 if there is none.
	 */
	static int statusCode(String statusLine)
	{
		// Trimming first keeps leading whitespace from producing an empty first token. For
		// example, "HTTP/1.1 200 OK" splits to three parts and gives 200, "200" alone gives -1,
		// and "HTTP/1.1 abc" gives -1 through the NumberFormatException.
		String[] parts = statusLine.trim().split("\\s+");
		try
		{
			return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}


	/**
	 * An element without content.
	 */
	private static Encoding<Object> empty(String namespace, String name)
	{
		// The builder overrides nothing, so the element is written without children or text.
		return Encoding.unregistered(QualifiedName.get(namespace, name), new AbstractObjectBuilder<Object>()
		{
		});
	}


	/**
	 * A prop (or include) element listing the names of the given properties.
	 */
	private static Encoding<Iterable<Encoding<?>>> names(String name)
	{
		return Encoding.unregistered(QualifiedName.get(NAMESPACE, name), new AbstractObjectBuilder<Iterable<Encoding<?>>>()
		{
			@Override
			public void writeChildren(Encoding<Iterable<Encoding<?>>> encoding, Iterable<Encoding<?>> value, XmlObjectSerializer.ChildWriter out,
				SerializerContext context) throws SerializerException
			{
				for (Encoding<?> property : value)
				{
					// Writes only each property's name as an empty element, never its value.
					out.writeChild(empty(property.name.namespace, property.name.name), null, context);
				}
			}
		});
	}


	/**
	 * A set or remove element holding a prop element with the given properties.
	 */
	private static Encoding<Map<Encoding<?>, Object>> wrapper(String name)
	{
		return Encoding.unregistered(QualifiedName.get(NAMESPACE, name), new AbstractObjectBuilder<Map<Encoding<?>, Object>>()
		{
			@Override
			public void writeChildren(Encoding<Map<Encoding<?>, Object>> encoding, Map<Encoding<?>, Object> value, XmlObjectSerializer.ChildWriter out,
				SerializerContext context) throws SerializerException
			{
				// The map goes through PROP's builder, which writes each property with its value.
				out.writeChild(PROP, value, context);
			}
		});
	}


	/**
	 * Carries a propstat's prop map and status until the enclosing response builder merges them.
	 */
	private static class PropStat
	{
		Map<Encoding<?>, Object> properties;
		/**
		 * Starts at -1 so a propstat without a status element never counts as 200.
		 */
		int status = -1;
	}


	private WebDav()
	{
	}
}
