package org.dmfs.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;


/**
 * An XML element with attributes, child elements and text, written by an {@link XmlWriter}.
 */
public class XmlElement
{
	private final String mNamespace;
	private final String mName;
	private final Map<String, String> mAttributes = new LinkedHashMap<String, String>(4);
	private final List<Object> mContent = new ArrayList<Object>(4);


	public XmlElement(String namespace, String name)
	{
		mNamespace = namespace;
		mName = name;
	}


	/**
	 * Appends a child element.
	 * 
	 * @return This element.
	 */
	public XmlElement addChild(XmlElement child)
	{
		mContent.add(child);
		return this;
	}


	/**
	 * Appends text.
	 * 
	 * @return This element.
	 */
	public XmlElement addText(String text)
	{
		mContent.add(text);
		return this;
	}


	/**
	 * Sets an attribute without a namespace.
	 * 
	 * @throws XmlException
	 *             if the value is <code>null</code>.
	 */
	public void setAttribute(String name, String value) throws IOException, XmlException
	{
		if (value == null)
		{
			throw new XmlException("attribute " + name + " has no value");
		}
		mAttributes.put(name, value);
	}


	void write(XmlSerializer serializer) throws IOException
	{
		serializer.startTag(mNamespace, mName);
		for (Map.Entry<String, String> attribute : mAttributes.entrySet())
		{
			serializer.attribute(null, attribute.getKey(), attribute.getValue());
		}
		for (Object content : mContent)
		{
			if (content instanceof XmlElement)
			{
				((XmlElement) content).write(serializer);
			}
			else
			{
				serializer.text((String) content);
			}
		}
		serializer.endTag(mNamespace, mName);
	}
}
