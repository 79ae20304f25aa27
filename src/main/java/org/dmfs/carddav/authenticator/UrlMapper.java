package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mapper that maps a given url to a discovery-capable url.
 * 
 */
public enum UrlMapper
{

	INSTANCE;

	private Pattern[] urlPatterns;


	/**
	 * Resolve an url using the given pattern to a usable CardDAV context url.
	 * 
	 * @param context
	 *            A context.
	 * @param url
	 *            The url to resolve.
	 * @return If the url could be resolved it returns the resolved url, otherwise <code>null</code>.
	 */
	public String resolveUrl(Context context, String url)
	{
		Resources res = context.getResources();
		if (urlPatterns == null)
		{
			String[] urlPatternsStr = res.getStringArray(org.dmfs.carddav.lib.R.array.url_pattern);
			urlPatterns = new Pattern[urlPatternsStr.length];
			int i = 0;
			for (String p : urlPatternsStr)
			{
				urlPatterns[i++] = Pattern.compile(p);
			}
		}

		String[] urlValues = res.getStringArray(org.dmfs.carddav.lib.R.array.url_values);
		int patternCount = urlPatterns.length;
		for (int i = 0; i < patternCount; ++i)
		{
			Matcher m = urlPatterns[i].matcher(url);
			if (m.matches())
			{
				String value = urlValues[i];
				if (value.contains("%"))
				{
					String[] matches = new String[m.groupCount()];
					int groupCount = matches.length;
					for (int j = 0; j < groupCount; ++j)
					{
						matches[j] = m.group(j + 1);
					}
					value = String.format(Locale.ENGLISH, value, (Object[]) matches);
				}
				return value;
			}
		}

		return null;
	}
}
