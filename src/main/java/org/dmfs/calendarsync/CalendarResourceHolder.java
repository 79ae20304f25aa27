/*
 * Pairs a calendar resource with an optional label, on top of the cancellation state inherited
 * from Cancellation; setLabel returns the holder itself so calls can be chained.
 */
package org.dmfs.calendarsync;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.sync.Cancellation;

public class CalendarResourceHolder extends Cancellation
{

	private final AbstractCalendarResource resource;
	private String label;

	public CalendarResourceHolder(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}

	public String getLabel()
	{
		return label;
	}

	public CalendarResourceHolder setLabel(String label)
	{
		this.label = label;
		return this;
	}

	public AbstractCalendarResource getResource()
	{
		return resource;
	}

}
