/*
 * Checks that a RangeInputStream reads the given byte ranges of a file in list order between an
 * intro and an outro, and that an empty range list is refused. Ranges are built from bare offsets,
 * and the stream is drained in fixed-size reads.
 */
package org.dmfs.rangeio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.dmfs.tagrange.TagRange;
import org.dmfs.tree.matcher.Slot;
import org.junit.Test;


/**
 * A WebCal item is read back from the cached feed as its byte ranges, wrapped into an intro and an outro.
 */
public class RangeInputStreamTest
{
	/**
	 * Only the offsets matter here; getKeys returns null and addKey drops the key.
	 */
	private static TagRange range(final long start, final long end)
	{
		return new TagRange()
		{
			@Override
			public Set<Slot<?>> getKeys()
			{
				return null;
			}


			@Override
			public void addKey(Slot<?> key)
			{
			}


			@Override
			public long getStartOffset()
			{
				return start;
			}


			@Override
			public long getEndOffset()
			{
				return end;
			}
		};
	}


	private static String readAll(InputStream in, int chunk) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[chunk];
		int read;
		// With a chunk of 1, every byte takes its own call, so each boundary between intro, ranges
		// and outro falls between two reads.
		while ((read = in.read(buffer, 0, chunk)) != -1)
		{
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}


	@Test
	public void testRangesAreJoinedBetweenIntroAndOutro() throws IOException
	{
		File file = File.createTempFile("feed", ".ics");
		file.deleteOnExit();
		Files.write(file.toPath(), "0123456789ABCDEF".getBytes("UTF-8"));

		// in big and in byte-sized reads, ranges in list order with inclusive ends
		for (int chunk : new int[] { 64, 1 })
		{
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			RangeInputStream in = new RangeInputStream(Arrays.asList(range(10, 12), range(2, 4)), raf).setIntro("<".getBytes("UTF-8")).setOutro(
				">".getBytes("UTF-8"));
			// In "0123456789ABCDEF", offsets 10 to 12 give "ABC" and 2 to 4 give "234", so both
			// ends are inclusive, and the range listed first comes first although it lies later in
			// the file.
			assertEquals("<ABC234>", readAll(in, chunk));
			raf.close();
		}
	}


	@Test(expected = IllegalArgumentException.class)
	public void testNoRangesAreRefused() throws IOException
	{
		new RangeInputStream(Arrays.<TagRange> asList(), null);
	}
}
