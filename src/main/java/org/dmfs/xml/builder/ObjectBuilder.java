package org.dmfs.xml.builder;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * Builds the value of an element while it's parsed and writes it back. The parser calls {@link #get}, then {@link #updateAttribute} for each attribute,
 * {@link #updateChild} for each known child element, {@link #update} with the text and finally {@link #finish}.
 * 
 * @param <T>
 *            The type of the value.
 */
public interface ObjectBuilder<T>
{
	/**
	 * Returns the object to fill, <code>reuse</code> if it can be reused.
	 */
	public T get(Encoding<T> encoding, T reuse, ParserContext context) throws ParserException;


	/**
	 * Takes an attribute of the element.
	 */
	public T updateAttribute(Encoding<T> encoding, T value, QualifiedName attribute, String text, ParserContext context) throws ParserException;


	/**
	 * Takes the value of a child element.
	 */
	public <V> T updateChild(Encoding<T> encoding, T value, Encoding<V> child, V childValue, ParserContext context) throws ParserException;


	/**
	 * Takes the text of the element.
	 */
	public T update(Encoding<T> encoding, T value, String text, ParserContext context) throws ParserException;


	/**
	 * Returns the value once the element has been read.
	 */
	public T finish(Encoding<T> encoding, T value, ParserContext context) throws ParserException;


	/**
	 * Writes the attributes of the value.
	 */
	public void writeAttributes(Encoding<T> encoding, T value, XmlObjectSerializer.AttributeWriter out, SerializerContext context) throws SerializerException;


	/**
	 * Writes the children and the text of the value.
	 */
	public void writeChildren(Encoding<T> encoding, T value, XmlObjectSerializer.ChildWriter out, SerializerContext context) throws SerializerException;
}
