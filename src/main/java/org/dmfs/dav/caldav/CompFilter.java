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
}
