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


	/**
	 * Adds a component filter.
	 * 
	 * @return This {@link FilterElement}.
	 */
	public FilterElement addFilter(CompFilter filter)
	{
		addChild(filter);
		return this;
	}
}
