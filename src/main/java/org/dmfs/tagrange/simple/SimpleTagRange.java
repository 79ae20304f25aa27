/*
 * Holds one byte range found between a start key and an end key, keeping its absolute offsets and
 * the set of slots that matched inside it. Both offsets stay -1 until
 * SimpleTagRangeDescriptor.onMatch sets them, start first and end second.
 */
package org.dmfs.tagrange.simple;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.tree.matcher.Slot;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.TagRangeDescriptor;

/**
 * {@code SimpleTagRange} implements a {@link TagRange} that is defined by two simple tags (keys)
 */
public class SimpleTagRange extends TagRange
{
	private final Set<Slot<?>> m_keys;
	private final String m_startKey;
	private final String m_endKey;
	/**
	 * -1 means the start key has not matched yet; onMatch sets it to the first byte of the start
	 * key, so a 5-byte key whose last byte is at offset 104 gives 100.
	 */
	private long m_startOffset;
	/**
	 * -1 until the end key matches, then the offset passed to onMatch, which RangeInputStream
	 * reads as the inclusive last byte of the range.
	 */
	private long m_endOffset;


	public SimpleTagRange(String startKey, String endKey, TagRangeDescriptor descriptor)
	{
		m_startKey = startKey;
		m_endKey = endKey;

		m_startOffset = -1;
		m_endOffset = -1;
		// A HashSet, so adding the same slot twice keeps a single entry.
		m_keys = new HashSet<Slot<?>>();
	}


	@Override
	public Set<Slot<?>> getKeys()
	{
		return m_keys;
	}


	public void setStartOffset(long startOffset)
	{
		m_startOffset = startOffset;
	}


	@Override
	public void addKey(Slot<?> result)
	{
		m_keys.add(result);
	}


	@Override
	public long getStartOffset()
	{
		return m_startOffset;
	}


	public void setEndOffset(long absoluteOffset)
	{
		m_endOffset = absoluteOffset;
	}


	@Override
	public long getEndOffset()
	{
		return m_endOffset;
	}


	@Override
	public String toString()
	{
		return new StringBuffer().append("SimpleTagRange").append(" - startOffset=")
			.append(m_startOffset).append(", endOffset=").append(m_endOffset)
			.append(", startKey=").append(m_startKey).append(", endKey=").append(m_endKey).toString();
	}
}
