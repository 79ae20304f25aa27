package org.dmfs.util;

/**
 * Tests bit flags.
 */
public final class Flags
{
	private Flags()
	{
	}


	/**
	 * Returns whether all bits of <code>flag</code> are set in <code>flags</code>.
	 */
	public static boolean hasFlag(int flags, int flag)
	{
		return (flags & flag) == flag;
	}
}
