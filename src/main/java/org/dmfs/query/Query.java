package org.dmfs.query;

/**
 * A query that a {@link org.dmfs.tree.matcher.Matcher2} matches: the bytes it has read from its {@link QuerySource} so far.
 */
public interface Query
{
	/**
	 * Returns the bytes of this query.
	 */
	public byte[] getBytes();
}
