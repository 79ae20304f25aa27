package org.dmfs.scanner;

/**
 * Scans a stream byte by byte for a key and posts its matches to a {@link WhiteBoard}.
 */
public abstract class ByteScanner
{
	/**
	 * Returns the key this scanner looks for.
	 */
	public abstract byte[] getKey();


	/**
	 * Scans the next byte of the stream.
	 * 
	 * @param b
	 *            The byte.
	 * @param offset
	 *            Its offset in the stream.
	 */
	public abstract void scan(int b, long offset);


	/**
	 * Returns whether a match of this scanner starts a range.
	 */
	public abstract boolean isRangeStart();


	/**
	 * Forgets all bytes scanned so far.
	 */
	public abstract void reset();
}
