package org.dmfs.tagrange;

import java.util.Set;

import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.scanner.ByteScanner;
import org.dmfs.scanner.WhiteBoard;

/**
 * Describes a byte-range identified by a set of keys (byte sequences). It also handles the creation of {@link TagRangeScanner}s and manages the state of the
 * {@link TagRange}s.
 */
public abstract class TagRangeDescriptor
{
	/**
	 * Creates a new range whose offsets and keys are later filled in by onMatch.
	 */
	public abstract TagRange createRange();

	/**
	 * Creates a scanner that reports matches to the given white board.
	 */
	public abstract TagRangeScanner createScanner(WhiteBoard whiteBoard);

	/**
	 * Manages the {@code TagRange} when one of the child scanners of a {@link TagRangeScanner} matched.
	 * 
	 * @param offset
	 *            the absolute offset as found by the matching child scanner.
	 */
	public abstract boolean onMatch(TagRange currentRange, TagRangeScanner scanner, ByteScanner matchedChildScanner, long offset);

	public abstract Set<Matcher2<?>> getKeys();
}
