package org.dmfs.dav;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.iterators.SplitIterable;
import org.junit.Test;


/**
 * A WWW-Authenticate header split at its commas, as DavClient splits it, is joined back into one value per challenge.
 */
public class FoldedHeaderIterableTest
{
	@Test
	public void testChallengesAreJoined()
	{
		List<String> challenges = new ArrayList<String>();
		for (CharSequence challenge : new FoldedHeaderIterable(new SplitIterable("Digest realm=\"x\", nonce=\"y\",Basic realm=\"z\"", ',')))
		{
			challenges.add(challenge.toString().trim());
		}
		assertEquals(2, challenges.size());
		assertEquals("Basic realm=\"z\"", challenges.get(0));
		assertEquals("Digest realm=\"x\", nonce=\"y\"", challenges.get(1));
	}
}
