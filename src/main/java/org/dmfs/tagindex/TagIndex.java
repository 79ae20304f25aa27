package org.dmfs.tagindex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.tagrange.TagRange;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Slot;

/**
 * The result of a {@link TagIndexer}: the ranges found, the values found by each key, and the ranges each value was found in.
 */
public final class TagIndex
{
	/**
	 * All ranges, in the order of the stream.
	 */
	public final List<TagRange> ranges = new ArrayList<TagRange>();

	/**
	 * The distinct values each key has found.
	 */
	@SuppressWarnings("rawtypes")
	public final Map<Matcher2<?>, List<Slot>> slots = new HashMap<Matcher2<?>, List<Slot>>();

	/**
	 * The ranges each value was found in, in the order of the stream.
	 */
	@SuppressWarnings("rawtypes")
	public final Map<Slot, List<TagRange>> rangesBySlot = new HashMap<Slot, List<TagRange>>();


	@SuppressWarnings("rawtypes")
	void add(TagRange range)
	{
		ranges.add(range);
		for (Slot slot : range.getKeys())
		{
			List<Slot> values = slots.get(slot.getMatcher());
			if (values == null)
			{
				values = new ArrayList<Slot>();
				slots.put(slot.getMatcher(), values);
			}
			if (!values.contains(slot))
			{
				values.add(slot);
			}

			List<TagRange> slotRanges = rangesBySlot.get(slot);
			if (slotRanges == null)
			{
				slotRanges = new ArrayList<TagRange>();
				rangesBySlot.put(slot, slotRanges);
			}
			slotRanges.add(range);
		}
	}
}
