package org.dmfs.rangeio;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import org.dmfs.tagrange.TagRange;

/**
 * An {@link InputStream} that combines multiple parts of the same file into a single {@link InputStream}.
 * <p>
 * </p>
 * A {@link RangeInputStream} contains an iterator with ranges. As soon as the ranges are exhausted the {@link InputStream} provides an optional outro appended,
 * and finally indicates EOF.
 * <p>
 * </p>
 * Ranges must contain at least one element.
 */
public class RangeInputStream extends InputStream
{
	private Iterator<TagRange> rangeIterator = null;
	private TagRange currentRange = null;
	private RandomAccessFile file = null;
	private byte[] intro = null;
	private byte[] outro = null;
	private int introPos = 0;
	private int outroPos = 0;
	private int rangePos = 0;


	/**
	 * Ranges are served in list order, each between its inclusive start and end offsets. The first
	 * range is taken here, so read never sees an empty iterator.
	 */
	public RangeInputStream(List<TagRange> ranges, RandomAccessFile ras)
	{
		rangeIterator = ranges.iterator();
		if (!rangeIterator.hasNext())
		{
			throw new IllegalArgumentException("ranges must contain at least one range.");
		}
		currentRange = rangeIterator.next();
		file = ras;
	}


	private static void checkArgs(byte[] buffer, int offset, int length)
	{
		if (buffer == null)
		{
			throw new NullPointerException("buffer must not be null");
		}
		else if (length > buffer.length - offset)
		{
			throw new IndexOutOfBoundsException("len must not be larger than the size of the buffer");
		}
		else if (length < 0)
		{
			throw new IndexOutOfBoundsException("len must not be negative");
		}
		else if (offset < 0)
		{
			throw new IndexOutOfBoundsException("the offset must not be negative");
		}
	}


	public RangeInputStream setIntro(byte[] intro)
	{
		if (intro != null)
		{
			this.intro = intro;
			// Resetting the position means a later call replays the intro from its start.
			introPos = 0;
		}
		else
		{
			throw new NullPointerException("intro must not be null!");
		}
		return this;
	}


	public RangeInputStream setOutro(byte[] outro)
	{
		if (outro != null)
		{
			this.outro = outro;
			outroPos = 0;
		}
		else
		{
			throw new NullPointerException("outro must not be null!");
		}
		return this;
	}


	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		int result = read(b, 0, 1);
		if (result == -1)
		{
			return -1;
		}
		else
		{
			// Masking keeps bytes 128 to 255 positive, so they can't be mistaken for the -1 end
			// marker.
			return b[0] & 0xff;
		}
	}


	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		checkArgs(buffer, offset, length);

		int totalResult = 0;

		// first prepend intro, if any.
		if (intro != null && introPos < intro.length)
		{
			if (intro.length - introPos >= length)
			{
				// the intro buffer is longer than the read length, just copy the requested amount of bytes
				System.arraycopy(intro, introPos, buffer, offset, length);
				introPos += length;
				return length;
			}
			else
			{
				// the intro buffer is shorter than the length, copy the amount of bytes left in intro and continue
				System.arraycopy(intro, introPos, buffer, offset, intro.length - introPos);
				totalResult += intro.length - introPos;
				introPos = intro.length;
				// totalResult is still zero before this point, so it equals the number of intro
				// bytes just copied.
				length -= totalResult;
				offset += totalResult;
			}
		}

		// copy all data from multiple ranges
		while (currentRange != null && currentRange.getStartOffset() + rangePos + length > currentRange.getEndOffset())
		{
			// the read length is longer than the current range, so get as much as possible and move on to the next range if possible
			int subLength = (int) (currentRange.getEndOffset() - currentRange.getStartOffset() - rangePos) + 1;
			file.seek(currentRange.getStartOffset() + rangePos);
			int subResult = file.read(buffer, offset, subLength);
			rangePos += subResult;
			offset += subResult;
			length -= subResult;
			totalResult += subResult;

			if (rangeIterator.hasNext())
			{
				rangePos = 0;
				currentRange = rangeIterator.next();
				file.seek(currentRange.getStartOffset());
			}
			else
			{
				// null marks all ranges consumed; from now on only the outro is served.
				currentRange = null;
			}
		}

		if (currentRange != null)
		{
			// the read length is shorter than the current range, so just get enough bytes from the range
			file.seek(currentRange.getStartOffset() + rangePos);
			int subResult = file.read(buffer, offset, length);
			if (subResult == -1)
			{
				// end of file reached
				return totalResult;
			}
			else
			{
				rangePos += subResult;
				totalResult += subResult;
				// A range read returns without the outro, which is only served by a later call
				// once no range is left.
				return totalResult;
			}
		}
		else if (outro != null && outroPos < outro.length)
		{
			// there are no more ranges, append outro if any
			if (outro.length - outroPos >= length)
			{
				// the outro buffer is longer than the read length, just copy the requested amount of bytes
				System.arraycopy(outro, outroPos, buffer, offset, length);
				outroPos += length;
				totalResult += length;
			}
			else
			{
				// the outro buffer is shorter than the length, copy the amount of bytes left in outro
				System.arraycopy(outro, outroPos, buffer, offset, outro.length - outroPos);
				totalResult += outro.length - outroPos;
				outroPos += outro.length - outroPos;
			}
		}

		// When no bytes were copied, including for a zero-length request, the result is -1.
		return totalResult <= 0 ? -1 : totalResult;
	}

}
