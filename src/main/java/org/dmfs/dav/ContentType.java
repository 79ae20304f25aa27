package org.dmfs.dav;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


/**
 * A parsed Content-Type value like <code>text/calendar; charset=utf-8; component=VEVENT</code>.
 */
public class ContentType
{
	/**
	 * A parameter of a content type.
	 */
	public static class Parameter
	{
		public final String name;
		public final String value;


		public Parameter(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * The MIME type without parameters, like <code>text/calendar</code>.
	 */
	public final String mimeType;

	private final Map<String, Parameter> mParameters = new HashMap<String, Parameter>();


	/**
	 * Parses a content type.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is no valid content type.
	 */
	public ContentType(String contentType)
	{
		String[] parts = contentType.split(";");
		mimeType = parts[0].trim();
		int slash = mimeType.indexOf('/');
		if (slash <= 0 || slash == mimeType.length() - 1 || mimeType.indexOf('/', slash + 1) >= 0)
		{
			throw new IllegalArgumentException("invalid content type '" + contentType + "'");
		}
		for (int i = 1; i < parts.length; ++i)
		{
			String part = parts[i].trim();
			if (part.length() == 0)
			{
				continue;
			}
			int equals = part.indexOf('=');
			if (equals <= 0)
			{
				throw new IllegalArgumentException("invalid parameter '" + part + "' in content type '" + contentType + "'");
			}
			String name = part.substring(0, equals).trim().toLowerCase(Locale.ENGLISH);
			String value = part.substring(equals + 1).trim();
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			{
				value = value.substring(1, value.length() - 1);
			}
			mParameters.put(name, new Parameter(name, value));
		}
	}


	/**
	 * Returns the parameter of the given name (case-insensitive), <code>null</code> if there is none.
	 */
	public Parameter getParameter(String name)
	{
		return mParameters.get(name.toLowerCase(Locale.ENGLISH));
	}
}
