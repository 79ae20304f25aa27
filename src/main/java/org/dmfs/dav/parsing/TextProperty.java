package org.dmfs.dav.parsing;

import java.util.ArrayList;

import org.dmfs.tools.CertificateCodec;
import org.xml.sax.Attributes;

/**
 * This class implements a simple DAV property without a separate handler. It will merge the text contents to a string.
 * 
 * 
 */

public class TextProperty extends DavProperty
{

	/**
	 * A buffer that contains the text elements until the value is requested.
	 */
	private ArrayList<String> texts = null;
	private String value = null;


	public TextProperty(String localName)
	{
		super(localName);
	}


	public TextProperty(String localName, String namespace)
	{
		super(localName, namespace);
	}


	/**
	 * Returns the property contents
	 */
	public String getValue()
	{
		// Joined and trimmed once. The buffer is then dropped and later calls return the cached
		// value.
		if (this.value == null)
		{
			// With no text the value stays null.
			if (this.texts != null && this.texts.size() > 0)
			{
				this.value = CertificateCodec.join(this.texts).trim();
			}
			this.texts = null;
			return this.value;
		}
		else
		{
			return this.value;
		}
	}


	/**
	 * Child tags are ignored, so text inside them still counts.
	 */
	@Override
	public void endElement(String namespace, String name, String qName)
	{
	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts)
	{
	}


	@Override
	public void inheritFrom(DavProperty property)
	{
		super.inheritFrom(property);

		if (TextProperty.class.isInstance(property))
		{
			TextProperty txt = (TextProperty) property;
			// Copies the buffer so later text on either object does not affect the other.
			this.texts = (txt.texts != null) ? new ArrayList<String>(txt.texts) : null;
			this.value = txt.value;
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		if (this.texts == null)
		{
			this.texts = new ArrayList<String>();
			// Text arriving after getValue starts a new buffer and discards the earlier value.
			this.value = null;
		}
		String text = new String(chars, start, length);
		this.texts.add(text);
	}


	public boolean isEmpty()
	{
		// Also true after getValue found no text.
		return this.value == null && (this.texts == null || this.texts.size() == 0);
	}
}
