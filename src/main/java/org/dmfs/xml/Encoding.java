package org.dmfs.xml;

import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.converters.Converter;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * Maps an XML element to an object of type T and back. Encodings are compared by identity, so they also serve as keys for typed values.
 * 
 * @param <T>
 *            The type of the value.
 */
public final class Encoding<T>
{
	/**
	 * The context that takes all {@link Encoding}s registered without one. Parsers fall back to it when their own context doesn't know an element.
	 */
	public final static XmlContext DEFAULT = new XmlContext();

	/**
	 * The element name.
	 */
	public final QualifiedName name;

	/**
	 * The builder that creates and writes the values, may be <code>null</code> for an encoding that only serves as a key.
	 */
	public final ObjectBuilder<T> builder;


	private Encoding(QualifiedName name, ObjectBuilder<T> builder)
	{
		this.name = name;
		this.builder = builder;
	}


	/**
	 * Creates an {@link Encoding} and registers it in {@link #DEFAULT}.
	 */
	public static <T> Encoding<T> register(QualifiedName name, ObjectBuilder<T> builder)
	{
		return register(name, builder, DEFAULT);
	}


	/**
	 * Creates an {@link Encoding} and registers it in the given {@link XmlContext}.
	 */
	public static <T> Encoding<T> register(QualifiedName name, ObjectBuilder<T> builder, XmlContext context)
	{
		Encoding<T> result = new Encoding<T>(name, builder);
		context.put(result);
		return result;
	}


	/**
	 * Creates an {@link Encoding} without registering it, for elements known only to their parent's builder.
	 */
	public static <T> Encoding<T> unregistered(QualifiedName name, ObjectBuilder<T> builder)
	{
		return new Encoding<T>(name, builder);
	}


	/**
	 * Same as {@link #register(QualifiedName, ObjectBuilder, XmlContext)}.
	 */
	public static <T> Encoding<T> registerWithContext(QualifiedName name, ObjectBuilder<T> builder, XmlContext context)
	{
		return register(name, builder, context);
	}


	/**
	 * Creates an {@link Encoding} of an element that holds a text converted by the given {@link Converter} and registers it in {@link #DEFAULT}.
	 */
	public static <T> Encoding<T> create(QualifiedName name, final Converter<T> converter)
	{
		return register(name, new AbstractObjectBuilder<T>()
		{
			@Override
			public T update(Encoding<T> encoding, T value, String text, ParserContext context) throws ParserException
			{
				return converter.decode(text);
			}


			@Override
			public void writeChildren(Encoding<T> encoding, T value, XmlObjectSerializer.ChildWriter out, SerializerContext context) throws SerializerException
			{
				out.writeText(converter.encode(value), context);
			}
		});
	}


	@Override
	public String toString()
	{
		return name.toString();
	}
}
