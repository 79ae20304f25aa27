package org.dmfs.util;

import java.io.ByteArrayOutputStream;

import org.dmfs.values.ValueException;


/**
 * Decodes quoted-printable values (RFC 2045, section 6.7).
 */
public final class QuotedPrintable
{
	/**
	 * Flag: keep malformed escape sequences as they are instead of failing.
	 */
	public final static int LENIENT = 1;

	/**
	 * Flag: drop soft line breaks (a <code>'='</code> at the end of a line).
	 */
	public final static int SOFT_LINE_BREAKS = 8;


	private QuotedPrintable()
	{
	}


	/**
	 * Decodes the given quoted-printable value.
	 * 
	 * @param flags
	 *            A combination of {@link #LENIENT} and {@link #SOFT_LINE_BREAKS}.
	 * @throws ValueException
	 *             if the value contains a malformed escape sequence and {@link #LENIENT} is not set.
	 */
	public static byte[] decode(String value, int flags) throws ValueException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
		int len = value.length();
		for (int i = 0; i < len; ++i)
		{
			char c = value.charAt(i);
			if (c != '=')
			{
				out.write(c);
				continue;
			}
			if (Flags.hasFlag(flags, SOFT_LINE_BREAKS) && (value.startsWith("\r\n", i + 1) || value.startsWith("\n", i + 1)))
			{
				i += value.charAt(i + 1) == '\r' ? 2 : 1;
				continue;
			}
			int hi = i + 2 < len ? Character.digit(value.charAt(i + 1), 16) : -1;
			int lo = i + 2 < len ? Character.digit(value.charAt(i + 2), 16) : -1;
			if (hi >= 0 && lo >= 0)
			{
				out.write((hi << 4) | lo);
				i += 2;
			}
			else if (Flags.hasFlag(flags, LENIENT))
			{
				out.write(c);
			}
			else
			{
				throw new ValueException("malformed quoted-printable sequence at " + i + " in " + value);
			}
		}
		return out.toByteArray();
	}
}
