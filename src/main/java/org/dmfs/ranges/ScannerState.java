package org.dmfs.ranges;

/**
 * The states of a {@link org.dmfs.tagrange.TagRangeScanner}: looking for the start key or for the end key of a range.
 */
public enum ScannerState
{
	START, END
}
