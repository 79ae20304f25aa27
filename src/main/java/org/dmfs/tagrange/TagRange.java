package org.dmfs.tagrange;

import java.util.Set;

import org.dmfs.tree.matcher.Slot;

/**
 * A range defined by a certain descriptor
 */
public abstract class TagRange
{
	/**
	 * Returns the keys that have been added to this range.
	 * 
	 * @return A Set of keys of elements that were found in this range.
	 */
	public abstract Set<Slot<?>> getKeys();


	/**
	 * Adds a key to the range.
	 * 
	 * @param key
	 *            the slot that has been matched.
	 */
	public abstract void addKey(Slot<?> key);


	/**
	 * Returns the offset of the first byte of the matched range or -1 if the range hasn't started yet.
	 */
	public abstract long getStartOffset();


	/**
	 * Returns the offset of the last byte of the matched range.
	 */
	public abstract long getEndOffset();
}
