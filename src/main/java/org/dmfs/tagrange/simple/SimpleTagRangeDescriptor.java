package org.dmfs.tagrange.simple;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.TagRangeDescriptor;
import org.dmfs.tagrange.TagRangeScanner;
import org.dmfs.scanner.ByteScanner;
import org.dmfs.scanner.WhiteBoard;

public class SimpleTagRangeDescriptor extends TagRangeDescriptor
{
	private final String m_startKey;
	private final String m_endKey;
	private final Integer m_keyLimit;
	private final Set<Matcher2<?>> m_keys;


	/**
	 * Creates a new {@link SimpleTagRangeDescriptor} between the given start tag (key) and end tag (key).
	 * 
	 * @param startKey
	 *            The first key that starts the range.
	 * @param endKey
	 *            The second key that ends the range
	 * @param keyLimit
	 *            The key limit that is passed to the scanners of the start and end key.
	 */
	public SimpleTagRangeDescriptor(String startKey, String endKey, Integer keyLimit)
	{
		m_startKey = startKey;
		m_endKey = endKey;
		m_keyLimit = keyLimit;
		m_keys = new HashSet<Matcher2<?>>();
	}


	@Override
	public TagRange createRange()
	{
		return new SimpleTagRange(m_startKey, m_endKey, this);
	}


	/**
	 * Adds a key to this descriptor. The keys are returned by {@link #getKeys()}.
	 */
	public TagRangeDescriptor addKey(Matcher2<?> key)
	{
		m_keys.add(key);
		// Returns this so calls can be chained.
		return this;
	}


	@Override
	public TagRangeScanner createScanner(WhiteBoard whiteBoard)
	{
		try
		{
			return new SimpleTagRangeScanner(m_startKey, m_endKey, whiteBoard, this, m_keyLimit);
		}
		catch (UnsupportedEncodingException e)
		{
			// Turns the checked exception into an unchecked one so the signature of the base
			// method is kept.
			throw new IllegalArgumentException("Invalid encoding in key detected. startkey=" + m_startKey + ",endKey=" + m_endKey );
		}
	}


	@Override
	public boolean onMatch(TagRange currentRange, TagRangeScanner scanner, ByteScanner matchedChildScanner, long offset)
	{
		SimpleTagRangeScanner range = (SimpleTagRangeScanner) scanner;
		SimpleTagRange tagRange = (SimpleTagRange) currentRange;
		// Scanners are compared by identity, so the matched child must be the exact instance held
		// by this range scanner.
		if (matchedChildScanner == range.getStartScanner())
		{
			// The startkey was matched
			if (tagRange.getEndOffset() != -1)
			{
				throw new IllegalStateException("StartScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
			}
			// The child scanner reports the offset of the key's last byte, so the key length is
			// subtracted. For example, a 3-byte key ending at 10 starts the range at 8.
			tagRange.setStartOffset(offset - (matchedChildScanner.getKey().length - 1));
			// keep matching
			return true;
		}
		else if (matchedChildScanner == range.getEndScanner())
		{
			// The endkey was matched
			if (tagRange.getStartOffset() == -1)
			{
				throw new IllegalStateException("EndScanner matched. endOffset must not be set before startOffset. Offset=" + offset );
			}
			// The end offset is the last byte of the end key, so the end key lies inside the
			// range.
			tagRange.setEndOffset(offset);
			// false stops matching because the range is complete once the end key is found.
			return false;
		}
		else
		{
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + matchedChildScanner );
		}
	}


	@Override
	public Set<Matcher2<?>> getKeys()
	{
		// Read-only view; keys added later through addKey still show up in it.
		return Collections.unmodifiableSet(m_keys);
	}


	@Override
	public String toString()
	{
		return new StringBuffer().append("SimpleTagRangeDescriptor").append(" - startKey=").append(m_startKey).append(", endKey=").append(m_endKey).toString();
	}
}
