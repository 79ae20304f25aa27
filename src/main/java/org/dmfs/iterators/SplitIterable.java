package org.dmfs.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;


/**
 * The parts of a {@link CharSequence} between a separator, from the last part to the first one.
 */
public final class SplitIterable implements Iterable<CharSequence>
{
	private final CharSequence mValue;
	private final char mSeparator;


	public SplitIterable(CharSequence value, char separator)
	{
		mValue = value;
		mSeparator = separator;
	}


	@Override
	public Iterator<CharSequence> iterator()
	{
		return new BaseIterator<CharSequence>()
		{
			// the end of the next part, -1 when there is none
			private int mEnd = mValue.length();


			@Override
			public boolean hasNext()
			{
				return mEnd >= 0;
			}


			@Override
			public CharSequence next()
			{
				if (mEnd < 0)
				{
					throw new NoSuchElementException("no further parts");
				}
				int start = mEnd - 1;
				while (start >= 0 && mValue.charAt(start) != mSeparator)
				{
					--start;
				}
				CharSequence result = mValue.subSequence(start + 1, mEnd);
				mEnd = start;
				return result;
			}
		};
	}
}
