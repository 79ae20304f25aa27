package org.dmfs.dav.caldav;

/**
 * Empty CalDAV filter element; children are attached through the XmlElement API.
 */
public class FilterElement extends CalDavElement
{

	public FilterElement()
	{
		super("filter");
	}
}
