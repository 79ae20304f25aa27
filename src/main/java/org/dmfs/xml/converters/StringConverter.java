/*
 * Passes text through unchanged in both directions, with no trimming, through one shared instance.
 */
package org.dmfs.xml.converters;

/**
 * The text as it is.
 */
public final class StringConverter implements Converter<String>
{
	public final static StringConverter INSTANCE = new StringConverter();


	@Override
	public String decode(String text)
	{
		return text;
	}


	@Override
	public String encode(String value)
	{
		return value;
	}
}
