/*
 * Holds a server's CalDAV attachment capabilities as a JSON object, built either from an OPTIONS
 * response and property set or parsed back from its string form. Feature flags are stored under
 * the qualified names of the managed-attachment DAV features, and the attachment server URL and
 * limits are stored only when managed attachments are flagged. Equality and hash compare the JSON
 * converted to maps.
 */
package org.dmfs.calendarsync;

import java.net.URI;

import org.dmfs.dav.CalDavProperties;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.properties.PropertySet;
import org.dmfs.xml.QualifiedName;
import org.json.JSONException;
import org.json.JSONObject;

public class Mutators
{

	private final JSONObject json;

	private final static String[] ATTACHMENT_FEATURES =
	{
			"calendar-managed-attachments",
			"calendar-managed-attachments-no-recurrence"
	};

	public Mutators(PropertySet props, OptionsMethod options)
	{
		json = new JSONObject();
		// Order matters: putAttachmentUrls checks the feature flag that putFeatures writes.
		putFeatures(options);
		putAttachmentUrls(props);
	}

	public Mutators(String base)
	{
		// Null or unparsable input gives an empty object, so every feature reads as false.
		JSONObject in = null;
		try
		{
			in = base != null ? new JSONObject(base) : new JSONObject();
		}
		catch (JSONException e)
		{
			in = new JSONObject();
		}
		json = in;
	}

	public void putFeatures(OptionsMethod options)
	{
		if (options == null)
		{
			return;
		}
		for (String feature : ATTACHMENT_FEATURES)
		{
			if (options.hasDavFeature(feature))
			{
				try
				{
					json.put(QualifiedName.get("urn:ietf:params:xml:ns:caldav", feature).toString(), true);
				}
				catch (JSONException e)
				{
					// ignore
				}
			}
		}
	}

	public void putAttachmentUrls(PropertySet props)
	{
		if (props == null)
		{
			return;
		}

		if (hasFeature(CalDavProperties.AttachmentFeatures.CALENDAR_MANAGED_ATTACHMENTS))
		{
			URI serverUrl = props.get(CalDavProperties.AttachmentProperties.SERVER_URL);
			try
			{
				// JSONObject.put with a null value removes the key, so a missing server URL leaves
				// no entry.
				json.put(CalDavProperties.AttachmentProperties.SERVER_URL.name.toString(), serverUrl != null ? serverUrl.toASCIIString() : null);
				json.put(CalDavProperties.AttachmentProperties.MAX_SIZE.name.toString(), props.get(CalDavProperties.AttachmentProperties.MAX_SIZE));
				json.put(CalDavProperties.AttachmentProperties.MAX_COUNT.name.toString(), props.get(CalDavProperties.AttachmentProperties.MAX_COUNT));
			}
			catch (JSONException e)
			{
				// we can ignore this, the info is unavailable then, that's all
			}
		}
	}

	public boolean hasFeature(QualifiedName name)
	{
		// A missing entry counts as false.
		return json.optBoolean(name.toString(), false);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Mutators && JsonUtils.toMap(json).equals(JsonUtils.toMap(((Mutators) other).json));
	}

	@Override
	public int hashCode()
	{
		return JsonUtils.toMap(json).hashCode();
	}

	@Override
	public String toString()
	{
		return json.toString();
	}

}
