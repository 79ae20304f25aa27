package org.dmfs.tagindex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.query.PrefixQuery;
import org.dmfs.query.Query;
import org.dmfs.query.QuerySource;
import org.dmfs.scanner.ByteScanner;
import org.dmfs.scanner.WhiteBoard;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.TagRangeDescriptor;
import org.dmfs.tagrange.TagRangeScanner;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;

/**
 * Indexes a stream of content lines: finds the byte ranges of each {@link TagRangeDescriptor} and, on the lines inside each range, the values of the
 * descriptor's keys.
 */
public final class TagIndexer
{
	private final InputStream mInput;
	private final List<TagRangeDescriptor> mDescriptors = new ArrayList<TagRangeDescriptor>();


	public TagIndexer(InputStream input)
	{
		mInput = input;
	}


	public TagIndexer addDescriptor(TagRangeDescriptor descriptor)
	{
		mDescriptors.add(descriptor);
		return this;
	}


	/**
	 * A range being read, with the value of each key of its descriptor.
	 */
	private final static class OpenRange
	{
		final TagRange range;
		final Map<Matcher2<?>, Slot<?>> slots = new HashMap<Matcher2<?>, Slot<?>>();


		OpenRange(TagRangeDescriptor descriptor)
		{
			range = descriptor.createRange();
			for (Matcher2<?> key : descriptor.getKeys())
			{
				slots.put(key, key.newSlot());
			}
		}
	}


	/**
	 * Reads the stream to its end and returns the index.
	 */
	public TagIndex index() throws IOException
	{
		TagIndex index = new TagIndex();
		WhiteBoard whiteBoard = new WhiteBoard();
		QuerySource source = new QuerySource();

		int count = mDescriptors.size();
		TagRangeScanner[] scanners = new TagRangeScanner[count];
		OpenRange[] open = new OpenRange[count];
		for (int i = 0; i < count; ++i)
		{
			scanners[i] = mDescriptors.get(i).createScanner(whiteBoard);
		}

		InputStream in = new BufferedInputStream(mInput);
		ByteArrayOutputStream line = new ByteArrayOutputStream(256);
		long offset = 0;
		int b;
		while ((b = in.read()) >= 0)
		{
			for (TagRangeScanner scanner : scanners)
			{
				scanner.currentScanner().scan(b, offset);
			}

			if (b == '\n')
			{
				byte[] bytes = line.toByteArray();
				line.reset();
				for (OpenRange range : open)
				{
					if (range != null && bytes.length > 0)
					{
						matchKeys(range, source, bytes);
					}
				}
			}
			else
			{
				line.write(b);
			}

			for (int post = 0; post < whiteBoard.size(); ++post)
			{
				ByteScanner matched = whiteBoard.getScanner(post);
				for (int i = 0; i < count; ++i)
				{
					if (scanners[i].currentScanner() == matched)
					{
						if (matched.isRangeStart())
						{
							open[i] = new OpenRange(mDescriptors.get(i));
						}
						if (open[i] != null && !mDescriptors.get(i).onMatch(open[i].range, scanners[i], matched, whiteBoard.getOffset(post)))
						{
							close(open[i], index);
							open[i] = null;
						}
						scanners[i].nextScanner().reset();
					}
				}
			}
			whiteBoard.clear();
			++offset;
		}
		return index;
	}


	/**
	 * Lets each key of the range match the given line: a key whose scanner asks for a prefix first gets the rest of the line once the prefix matched, any
	 * other key gets the whole line.
	 */
	private static void matchKeys(OpenRange range, QuerySource source, byte[] line)
	{
		for (Map.Entry<Matcher2<?>, Slot<?>> entry : range.slots.entrySet())
		{
			Matcher2<?> matcher = entry.getKey();
			source.setLine(line);
			Scanner<?> scanner = matcher.newScanner(source);
			Query query = scanner.nextQuery();
			if (query instanceof PrefixQuery)
			{
				if (!((PrefixQuery) query).matches() || !matcher.match(entry.getValue(), scanner, query, 0))
				{
					continue;
				}
				query = scanner.nextQuery();
			}
			matcher.match(entry.getValue(), scanner, query, 0);
		}
	}


	/**
	 * Adds the range with each key value found in it to the index.
	 */
	private static void close(OpenRange range, TagIndex index)
	{
		for (Slot<?> slot : range.slots.values())
		{
			if (slot.toString() != null)
			{
				range.range.addKey(slot);
			}
		}
		index.add(range.range);
	}
}
