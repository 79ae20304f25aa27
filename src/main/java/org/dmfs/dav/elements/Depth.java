package org.dmfs.dav.elements;

/**
 * The values of the Depth header.
 */
public enum Depth
{
	zero("0"), one("1"), infinity("infinity");

	private final String mValue;


	private Depth(String value)
	{
		mValue = value;
	}


	/**
	 * Returns the value of the Depth header.
	 */
	@Override
	public String toString()
	{
		return mValue;
	}
}
