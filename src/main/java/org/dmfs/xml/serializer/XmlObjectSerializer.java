/*
 * Writes one value as an XML document by handing it to its Encoding's builder, which writes
 * attributes and children back through the single Writers instance. All per-document state lives
 * in the SerializerContext. One of the setOutput methods must run first, because serialize reads
 * context.mSerializer. register must run before serialize so its namespace gets a prefix. Writers
 * opens a tag, lets the builder write attributes and then children, and closes the tag, so nesting
 * follows the builder's calls to writeChild.
 */
package org.dmfs.xml.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;


/**
 * Writes objects as XML through their {@link Encoding}s.
 */
public class XmlObjectSerializer
{
	/**
	 * Writes the attributes of an element.
	 */
	public interface AttributeWriter
	{
		public void writeAttribute(QualifiedName name, String value, SerializerContext context) throws SerializerException;
	}

	/**
	 * Writes the content of an element.
	 */
	public interface ChildWriter
	{
		public <T> void writeChild(Encoding<T> encoding, T value, SerializerContext context) throws SerializerException;


		public void writeText(String text, SerializerContext context) throws SerializerException;
	}

	/**
	 * Holds no state of its own, so one instance serves every context.
	 */
	private final static Writers WRITERS = new Writers();


	/**
	 * Declares the namespace of the given {@link Encoding} on the root element.
	 */
	public void register(SerializerContext context, Encoding<?> encoding)
	{
		declare(context, encoding.name.namespace);
	}


	/**
	 * Sets the output.
	 */
	public void setOutput(SerializerContext context, Writer out) throws IOException, SerializerException
	{
		context.mSerializer = newSerializer();
		context.mSerializer.setOutput(out);
	}


	/**
	 * Sets the output stream and its charset.
	 */
	public void setOutput(SerializerContext context, OutputStream out, String charset) throws IOException, SerializerException
	{
		context.mSerializer = newSerializer();
		context.mSerializer.setOutput(out, charset);
		context.mCharset = charset;
	}


	/**
	 * Writes a document with the given value as its root element.
	 */
	public <T> void serialize(SerializerContext context, Encoding<T> encoding, T value) throws IOException, SerializerException
	{
		XmlSerializer serializer = context.mSerializer;
		// mCharset stays null when output went through the Writer overload; a null standalone
		// leaves that attribute out of the declaration.
		serializer.startDocument(context.mCharset, null);
		declare(context, encoding.name.namespace);
		// Prefixes follow the set's insertion order: with namespace A registered and a root in
		// namespace B, A gets n0 and B gets n1; a root namespace that is already registered is not
		// added twice.
		int prefix = 0;
		for (String namespace : context.mNamespaces)
		{
			// Binding the prefixes before the first startTag puts their declarations on the root
			// element.
			serializer.setPrefix("n" + prefix++, namespace);
		}
		WRITERS.writeChild(encoding, value, context);
		serializer.endDocument();
	}


	private static void declare(SerializerContext context, String namespace)
	{
		// An empty namespace means no namespace, so it gets no prefix.
		if (namespace.length() > 0)
		{
			context.mNamespaces.add(namespace);
		}
	}


	private static XmlSerializer newSerializer() throws SerializerException
	{
		try
		{
			return XmlPullParserFactory.newInstance().newSerializer();
		}
		catch (XmlPullParserException e)
		{
			throw new SerializerException("no XmlSerializer", e);
		}
	}


	private static String namespace(QualifiedName name)
	{
		// A null namespace makes the serializer write the name without a prefix.
		return name.namespace.length() == 0 ? null : name.namespace;
	}

	private final static class Writers implements AttributeWriter, ChildWriter
	{
		@Override
		public void writeAttribute(QualifiedName name, String value, SerializerContext context) throws SerializerException
		{
			try
			{
				context.mSerializer.attribute(namespace(name), name.name, value);
			}
			catch (IOException e)
			{
				throw new SerializerException("can't write attribute " + name, e);
			}
		}


		@Override
		public <T> void writeChild(Encoding<T> encoding, T value, SerializerContext context) throws SerializerException
		{
			// Without a builder the value can't be written, so this fails before any tag is
			// opened.
			if (encoding.builder == null)
			{
				throw new SerializerException("can't write " + encoding);
			}
			try
			{
				context.mSerializer.startTag(namespace(encoding.name), encoding.name.name);
				// Attributes must follow startTag before any child or text, so these two calls
				// can't be swapped.
				encoding.builder.writeAttributes(encoding, value, this, context);
				encoding.builder.writeChildren(encoding, value, this, context);
				context.mSerializer.endTag(namespace(encoding.name), encoding.name.name);
			}
			catch (IOException e)
			{
				throw new SerializerException("can't write " + encoding, e);
			}
		}


		@Override
		public void writeText(String text, SerializerContext context) throws SerializerException
		{
			try
			{
				context.mSerializer.text(text);
			}
			catch (IOException e)
			{
				throw new SerializerException("can't write text", e);
			}
		}
	}
}
