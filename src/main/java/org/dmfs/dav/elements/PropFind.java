/*
 * Holds the body of a PROPFIND request: two flags and a set of property encodings. The set keeps
 * insertion order and drops duplicates. WebDav.PROPFIND's writer reads these package-private
 * fields directly.
 */
package org.dmfs.dav.elements;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dmfs.xml.Encoding;


/**
 * The body of a PROPFIND: the properties asked for, or allprop, or propname.
 */
public class PropFind
{
	boolean allProp;
	/**
	 * When true, the writer emits only propname and ignores allProp and properties.
	 */
	boolean propName;
	final Set<Encoding<?>> properties = new LinkedHashSet<Encoding<?>>();


	public void setAllProp(boolean allProp)
	{
		this.allProp = allProp;
	}


	public void setPropName(boolean propName)
	{
		this.propName = propName;
	}


	public boolean isPropName()
	{
		return propName;
	}


	public void addProperty(Encoding<?> property)
	{
		properties.add(property);
	}


	public Collection<Encoding<?>> getProperties()
	{
		return properties;
	}
}
