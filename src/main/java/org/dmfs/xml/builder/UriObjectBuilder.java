/*
 * Parses an element's text as a URI and writes it back in its ASCII form.
 */
package org.dmfs.xml.builder;

import java.net.URI;
import java.net.URISyntaxException;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * The text of an element as a {@link URI}.
 */
public final class UriObjectBuilder extends AbstractObjectBuilder<URI>
{
	public final static UriObjectBuilder INSTANCE = new UriObjectBuilder();


	@Override
	public URI update(Encoding<URI> encoding, URI value, String text, ParserContext context) throws ParserException
	{
		try
		{
			// Whitespace around the text is trimmed before parsing. A syntax error becomes a
			// ParserException that names the encoding and keeps the original exception as its
			// cause.
			return new URI(text.trim());
		}
		catch (URISyntaxException e)
		{
			throw new ParserException("invalid URI in " + encoding, e);
		}
	}


	@Override
	public void writeChildren(Encoding<URI> encoding, URI value, XmlObjectSerializer.ChildWriter out, SerializerContext context) throws SerializerException
	{
		// toASCIIString escapes non-ASCII characters, so the written text can differ from the
		// parsed text while naming the same URI.
		out.writeText(value.toASCIIString(), context);
	}
}
