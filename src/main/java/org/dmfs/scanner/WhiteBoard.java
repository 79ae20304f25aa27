package org.dmfs.scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Where {@link ByteScanner}s post their matches, to be taken by the one who scans.
 */
public final class WhiteBoard
{
	private final List<ByteScanner> mScanners = new ArrayList<ByteScanner>();
	private final List<Long> mOffsets = new ArrayList<Long>();


	/**
	 * Posts a match of the given scanner, ending at the given offset.
	 */
	public void post(ByteScanner scanner, long offset)
	{
		mScanners.add(scanner);
		mOffsets.add(offset);
	}


	/**
	 * Returns the number of posted matches.
	 */
	public int size()
	{
		return mScanners.size();
	}


	public ByteScanner getScanner(int index)
	{
		return mScanners.get(index);
	}


	public long getOffset(int index)
	{
		return mOffsets.get(index);
	}


	/**
	 * Removes all posted matches.
	 */
	public void clear()
	{
		mScanners.clear();
		mOffsets.clear();
	}
}
