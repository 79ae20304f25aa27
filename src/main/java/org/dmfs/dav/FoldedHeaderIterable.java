package org.dmfs.dav;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.iterators.BaseIterator;

/**
 * Joins header values that have been split at commas. Values are collected until one starts with a token that is followed by a space or ends the value; the
 * collected values are then joined with commas into one value.
 */
public final class FoldedHeaderIterable implements Iterable<CharSequence>
{

	// a value that starts with a token followed by a space or the end of the value
	private final static Pattern TOKEN_PATTERN = Pattern.compile("\\s*[\\w!#$%&'*+\\.\\-^_`|~]+($| )");

	private final Iterable<CharSequence> values;


	public FoldedHeaderIterable(Iterable<CharSequence> values)
	{
		this.values = values;
	}


	@Override
	public Iterator<CharSequence> iterator()
	{
		final Iterator<CharSequence> iterator = values.iterator();

		return new BaseIterator()
		{

			public CharSequence nextJoined()
			{
				// holds the collected values in reverse order
				List<CharSequence> list = new LinkedList<CharSequence>();

				// collect values until one starts with a token
				while (iterator.hasNext())
				{
					CharSequence token = iterator.next();
					// Inserting at the front reverses the order. For values "a", "b" and "tok x"
					// the list becomes [tok x, b, a], which is joined as "tok x,b,a".
					list.add(0, token);
					Matcher matcher = TOKEN_PATTERN.matcher(token);
					if (matcher.lookingAt())
					{
						break;
					}
				}

				// build the actual header value
				StringBuilder builder = new StringBuilder(128);

				// If next is called with no values left, the list is empty and remove(0) throws
				// IndexOutOfBoundsException.
				builder.append(list.remove(0));
				for (CharSequence value : list)
				{
					builder.append(",").append(value);
				}

				return builder;
			}


			@Override
			public boolean hasNext()
			{
				// A single next call may consume several underlying values, so this only tells
				// whether any value is left.
				return iterator.hasNext();
			}


			@Override
			public CharSequence next()
			{
				return nextJoined();
			}
		};
	}
}
