package org.dmfs.xml.parser;

/**
 * An object that can be reset and filled again by a parser.
 */
public interface Recyclable
{
	/**
	 * Resets this object to its initial state.
	 */
	public void recycle();
}
