package org.dmfs.filter;

/**
 * A selector that resources are matched against (see AbstractCalendarResource.matches(Filter)).
 */
public interface Filter
{
}
