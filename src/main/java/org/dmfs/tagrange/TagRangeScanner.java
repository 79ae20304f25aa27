package org.dmfs.tagrange;

import org.dmfs.scanner.ByteScanner;

/**
 * Scans a stream for byte ranges, switching between the child scanners of a {@link TagRangeDescriptor}.
 */
public abstract class TagRangeScanner
{
	/**
	 * Switches to the other child scanner and returns it.
	 */
	public abstract ByteScanner nextScanner();


	public abstract ByteScanner currentScanner();


	public abstract TagRangeDescriptor getDescriptor();


	/**
	 * Returns to the initial state so the scanner can be reused.
	 */
	public abstract void reset();
}
