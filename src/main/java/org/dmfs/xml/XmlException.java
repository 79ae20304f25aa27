package org.dmfs.xml;

import java.io.IOException;


/**
 * Thrown when an {@link XmlElement} can't take a value.
 */
public class XmlException extends IOException
{
	private static final long serialVersionUID = 1L;


	public XmlException(String message)
	{
		super(message);
	}
}
