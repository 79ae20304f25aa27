package org.dmfs.serialization.converters;

/**
 * A converter of stored values. Its only user (CalendarStore) creates one and calls none of its members, so it has none.
 */
public class Converter
{
}
