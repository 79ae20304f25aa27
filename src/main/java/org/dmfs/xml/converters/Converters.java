/*
 * Holds shared Converter constants. The private constructor keeps the class from being
 * instantiated.
 */
package org.dmfs.xml.converters;

import org.dmfs.xml.parser.ParserException;


/**
 * Common {@link Converter}s.
 */
public final class Converters
{
	/**
	 * A decimal integer.
	 */
	public final static Converter<Integer> INTEGER = new Converter<Integer>()
	{
		@Override
		public Integer decode(String text) throws ParserException
		{
			try
			{
				// Trimmed before parsing, so " 7" decodes to 7. Non-numeric or out-of-range text
				// becomes a ParserException quoting the text.
				return Integer.valueOf(text.trim());
			}
			catch (NumberFormatException e)
			{
				throw new ParserException("invalid integer " + text, e);
			}
		}


		@Override
		public String encode(Integer value)
		{
			return value.toString();
		}
	};


	private Converters()
	{
	}
}
