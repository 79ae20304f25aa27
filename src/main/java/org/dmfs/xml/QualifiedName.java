package org.dmfs.xml;

import java.util.HashMap;
import java.util.Map;


/**
 * The name of an XML element or attribute: a namespace and a local name. Instances are interned, so two names can be compared with <code>==</code>.
 */
public final class QualifiedName
{
	private final static Map<String, QualifiedName> INTERNED = new HashMap<String, QualifiedName>(256);

	/**
	 * The namespace, an empty String for none.
	 */
	public final String namespace;

	/**
	 * The local name.
	 */
	public final String name;


	private QualifiedName(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	/**
	 * Returns the one {@link QualifiedName} of the given namespace and local name.
	 * 
	 * @param namespace
	 *            The namespace, <code>null</code> or empty for none.
	 * @param name
	 *            The local name.
	 */
	public static QualifiedName get(String namespace, String name)
	{
		String ns = namespace == null ? "" : namespace;
		String key = ns + " " + name;
		synchronized (INTERNED)
		{
			QualifiedName result = INTERNED.get(key);
			if (result == null)
			{
				result = new QualifiedName(ns, name);
				INTERNED.put(key, result);
			}
			return result;
		}
	}


	/**
	 * Returns the one {@link QualifiedName} of the given local name without a namespace.
	 */
	public static QualifiedName get(String name)
	{
		return get("", name);
	}


	@Override
	public String toString()
	{
		return namespace.length() == 0 ? name : "{" + namespace + "}" + name;
	}
}
