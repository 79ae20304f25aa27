package org.dmfs.calendarsync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;


/**
 * Conversions between JSON objects and plain maps.
 */
public final class JsonUtils
{
	private JsonUtils()
	{
	}


	/**
	 * Returns the members of a JSON object as a map of strings.
	 * 
	 * @param object
	 *            The {@link JSONObject}.
	 * @return A modifiable {@link Map} of each member's name to its value as a string, <code>null</code> for a JSON null.
	 */
	public static Map<String, String> toMap(JSONObject object)
	{
		Map<String, String> result = new HashMap<String, String>(object.length() * 2);
		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			result.put(key, object.isNull(key) ? null : object.optString(key));
		}
		return result;
	}
}
