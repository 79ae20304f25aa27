package org.dmfs.android.xml;

import android.content.Context;
import android.content.res.Resources;


/**
 * Resolves resource references ("@" followed by a resource id, as an {@link android.content.res.XmlResourceParser} gives them, or by type/name) in attribute values: strings,
 * integers and booleans to their values, other resources to their ids.
 */
public class AndroidParseContext
{
	private final Resources mResources;
	private final String mPackageName;


	/**
	 * @param context
	 *            A {@link Context} to load the resources from.
	 * @param resources
	 *            The {@link Resources} to use instead of those of the context, may be <code>null</code>.
	 */
	public AndroidParseContext(Context context, Resources resources)
	{
		mResources = resources == null ? context.getResources() : resources;
		mPackageName = context.getPackageName();
	}


	/**
	 * Returns the value of the given attribute value.
	 */
	public String resolve(String value)
	{
		if (value == null || !value.startsWith("@") || value.length() < 2)
		{
			return value;
		}
		// some parsers give references by name ("@xml/name") rather than by id
		int id = Character.isDigit(value.charAt(1)) ? Integer.parseInt(value.substring(1)) : mResources.getIdentifier(value.substring(1), null, mPackageName);
		if (id == 0)
		{
			return value;
		}
		String type = mResources.getResourceTypeName(id);
		if ("string".equals(type))
		{
			return mResources.getString(id);
		}
		if ("integer".equals(type))
		{
			return Integer.toString(mResources.getInteger(id));
		}
		if ("bool".equals(type))
		{
			return Boolean.toString(mResources.getBoolean(id));
		}
		return Integer.toString(id);
	}
}
