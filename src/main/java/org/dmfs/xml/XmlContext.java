package org.dmfs.xml;

import java.util.HashMap;
import java.util.Map;


/**
 * A set of {@link Encoding}s by their element names. The same element name may stand for different {@link Encoding}s in different contexts.
 */
public class XmlContext
{
	private final Map<QualifiedName, Encoding<?>> mEncodings = new HashMap<QualifiedName, Encoding<?>>(32);


	synchronized void put(Encoding<?> encoding)
	{
		mEncodings.put(encoding.name, encoding);
	}


	/**
	 * Returns the {@link Encoding} registered under the given name in this context, or <code>null</code>.
	 */
	public synchronized Encoding<?> get(QualifiedName name)
	{
		return mEncodings.get(name);
	}
}
