package org.dmfs.xml.parser;

import org.dmfs.xml.Encoding;


/**
 * Tells an {@link XmlReader} which element the elements it reads are children of.
 */
public final class ElementParser
{
	final Encoding<?> mParent;


	/**
	 * An {@link ElementParser} for elements at the top of the document.
	 */
	public ElementParser()
	{
		this(null);
	}


	/**
	 * An {@link ElementParser} for the children of the given element. The reader enters the parent element when it meets it.
	 */
	public ElementParser(Encoding<?> parent)
	{
		mParent = parent;
	}
}
