package org.dmfs.dav.parsing;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;


/**
 * Base of the SAX handlers that parse a multistatus and its responses. A handler gets the events of its element and passes them on to the handler of
 * the child element it is in.
 */
public abstract class XmlHandler extends DefaultHandler
{
	@Override
	public abstract void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException;


	@Override
	public abstract void endElement(String namespace, String name, String qName) throws SAXException;


	@Override
	public abstract void characters(char[] ch, int start, int length);
}
