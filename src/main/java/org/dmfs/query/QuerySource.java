package org.dmfs.query;

/**
 * The source of the bytes that the {@link Query}s of a scanner read: the current content line, without its line break, and a mark behind the part a
 * {@link PrefixQuery} has matched.
 */
public final class QuerySource
{
	private byte[] mLine = new byte[0];
	private int mMark = 0;


	/**
	 * Moves this source to the given line and puts the mark at its start.
	 */
	public void setLine(byte[] line)
	{
		mLine = line;
		mMark = 0;
	}


	byte[] getLine()
	{
		return mLine;
	}


	int getMark()
	{
		return mMark;
	}


	void setMark(int mark)
	{
		mMark = mark;
	}
}
