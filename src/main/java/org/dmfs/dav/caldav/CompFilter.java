package org.dmfs.dav.caldav;

import java.io.IOException;

import org.dmfs.xml.XmlException;

/**
 * CalDAV comp-filter element whose name attribute names the calendar component it matches.
 */
public class CompFilter extends CalDavElement
{

	public CompFilter(String name) throws IOException, XmlException
	{
		super("comp-filter");
		setAttribute("name", name);
	}


	/**
	 * Adds a filter of a component inside the component of this filter.
	 * 
	 * @return This {@link CompFilter}.
	 */
	public CompFilter withComponent(CompFilter component)
	{
		addChild(component);
		return this;
	}


	/**
	 * Limits this filter to components in the given time range.
	 * 
	 * @return This {@link CompFilter}.
	 */
	public CompFilter withTimeRange(TimeRange range)
	{
		addChild(range);
		return this;
	}
}
