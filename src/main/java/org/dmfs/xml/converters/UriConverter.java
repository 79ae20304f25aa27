package org.dmfs.xml.converters;

import java.net.URI;

import org.dmfs.dav.uri.UriFormats;
import org.dmfs.xml.parser.ParserException;


/**
 * Converts the text of an element to a {@link URI} of the given format and back.
 */
public class UriConverter implements Converter<URI>
{
	private final UriFormats mFormat;


	public UriConverter(UriFormats format)
	{
		mFormat = format;
	}


	@Override
	public URI decode(String text) throws ParserException
	{
		try
		{
			URI result = URI.create(text.trim());
			if (mFormat == UriFormats.SERVER_URL && !result.isAbsolute())
			{
				throw new ParserException("not an absolute URL: " + text);
			}
			return result;
		}
		catch (IllegalArgumentException e)
		{
			throw new ParserException("invalid URI: " + text, e);
		}
	}


	@Override
	public String encode(URI value)
	{
		return value.toASCIIString();
	}
}
