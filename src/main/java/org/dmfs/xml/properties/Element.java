package org.dmfs.xml.properties;

/**
 * Base of the objects that stand for an XML element of their own, e.g. a set of flags read from a property.
 */
public abstract class Element
{
}
