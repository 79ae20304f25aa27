package org.dmfs.xml.serializer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.dmfs.xml.XmlContext;
import org.xmlpull.v1.XmlSerializer;


/**
 * The state of one serialization: the output and the namespaces to declare on the root element.
 */
public class SerializerContext
{
	final XmlContext mXmlContext;
	final Set<String> mNamespaces = new LinkedHashSet<String>(8);
	XmlSerializer mSerializer;
	String mCharset;


	/**
	 * @param xmlContext
	 *            The {@link XmlContext} of the {@link org.dmfs.xml.Encoding}s to write.
	 */
	public SerializerContext(XmlContext xmlContext)
	{
		mXmlContext = xmlContext;
	}
}
