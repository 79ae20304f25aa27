package org.dmfs.scanner;

import java.io.UnsupportedEncodingException;

/**
 * A {@link ByteScanner} for a key at the start of a line, after at most a given number of white space bytes. Each match is posted with the offset of
 * the key's last byte.
 */
public class KeyScanner extends ByteScanner
{
	private final byte[] mKey;
	private final WhiteBoard mWhiteBoard;
	private final int mKeyLimit;
	private final boolean mIgnoreCase;
	private boolean mRangeStart = false;

	/**
	 * The number of bytes on the current line.
	 */
	private int mColumn = 0;

	/**
	 * The number of key bytes matched on the current line, -1 if the key can't match on it anymore.
	 */
	private int mMatched = 0;


	/**
	 * @param key
	 *            The key.
	 * @param whiteBoard
	 *            Where the matches go.
	 * @param keyLimit
	 *            The most white space bytes before the key on its line, {@code null} if the key must start the line.
	 * @param ignoreCase
	 *            Whether letters match in either case.
	 * @throws UnsupportedEncodingException
	 */
	public KeyScanner(String key, WhiteBoard whiteBoard, Integer keyLimit, boolean ignoreCase) throws UnsupportedEncodingException
	{
		mKey = key.getBytes("UTF-8");
		mWhiteBoard = whiteBoard;
		mKeyLimit = keyLimit == null ? 0 : keyLimit;
		mIgnoreCase = ignoreCase;
	}


	public void setRangeStart(boolean rangeStart)
	{
		mRangeStart = rangeStart;
	}


	@Override
	public boolean isRangeStart()
	{
		return mRangeStart;
	}


	@Override
	public byte[] getKey()
	{
		return mKey.clone();
	}


	@Override
	public void scan(int b, long offset)
	{
		if (mMatched >= 0)
		{
			if (equal(b, mKey[mMatched]))
			{
				if (++mMatched == mKey.length)
				{
					mWhiteBoard.post(this, offset);
					mMatched = -1;
				}
			}
			else if (mMatched > 0 || mColumn >= mKeyLimit || (b != ' ' && b != '\t'))
			{
				mMatched = -1;
			}
		}

		if (b == '\n')
		{
			mColumn = 0;
			mMatched = 0;
		}
		else
		{
			++mColumn;
		}
	}


	private boolean equal(int b, byte k)
	{
		return b == (k & 0xff) || mIgnoreCase && Character.toUpperCase((char) b) == Character.toUpperCase((char) (k & 0xff));
	}


	@Override
	public void reset()
	{
		mColumn = 0;
		mMatched = 0;
	}
}
