package org.dmfs.query;

import java.io.UnsupportedEncodingException;

/**
 * A {@link Query} for a prefix in the current line of its {@link QuerySource}: at the start of the line, or, for a parameter prefix that starts with
 * ';', anywhere in it.
 */
public final class PrefixQuery implements Query
{
	private final byte[] mPrefix;
	private final QuerySource mSource;


	public PrefixQuery(String prefix, QuerySource source) throws UnsupportedEncodingException
	{
		mPrefix = prefix.getBytes("UTF-8");
		mSource = source;
	}


	@Override
	public byte[] getBytes()
	{
		return mPrefix.clone();
	}


	/**
	 * Returns whether the current line holds the prefix, and if so puts the mark of the source behind it.
	 */
	public boolean matches()
	{
		byte[] line = mSource.getLine();
		int last = mPrefix.length > 0 && mPrefix[0] == ';' ? line.length - mPrefix.length : 0;
		for (int start = 0; start <= last; ++start)
		{
			int i = 0;
			while (i < mPrefix.length && start + i < line.length && line[start + i] == mPrefix[i])
			{
				++i;
			}
			if (i == mPrefix.length)
			{
				mSource.setMark(start + i);
				return true;
			}
		}
		return false;
	}
}
