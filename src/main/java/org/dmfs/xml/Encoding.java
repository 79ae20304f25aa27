package org.dmfs.xml;

import org.dmfs.xml.builder.ObjectBuilder;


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
	 * Same as {@link #register(QualifiedName, ObjectBuilder, XmlContext)}.
	 */
	public static <T> Encoding<T> registerWithContext(QualifiedName name, ObjectBuilder<T> builder, XmlContext context)
	{
		return register(name, builder, context);
	}


	@Override
	public String toString()
	{
		return name.toString();
	}
}
