package org.dmfs.query;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A {@link Query} for the rest of the current line of its {@link QuerySource}, from the mark to the line break.
 */
public final class ExactMatchQuery implements Query
{
	private final QuerySource mSource;


	public ExactMatchQuery(QuerySource source)
	{
		mSource = source;
	}


	@Override
	public byte[] getBytes()
	{
		byte[] line = mSource.getLine();
		return Arrays.copyOfRange(line, Math.min(mSource.getMark(), line.length), line.length);
	}


	/**
	 * Returns the bytes of this query as a UTF-8 string.
	 */
	public String getString() throws UnsupportedEncodingException
	{
		return new String(getBytes(), "UTF-8");
	}


	/**
	 * Returns whether this query holds a whole line. The source hands out whole lines, so it always does.
	 */
	public boolean isComplete()
	{
		return true;
	}


	/**
	 * Reading on is reading the next line, which the source hands to a new query.
	 * 
	 * @throws QueryException
	 *             always.
	 */
	public void next() throws QueryException
	{
		throw new QueryException("a line query has no more bytes to read");
	}
}
