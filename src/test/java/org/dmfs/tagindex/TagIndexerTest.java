/*
 * Indexes small iCalendar feeds with a TagIndexer and checks the ranges and key slots it builds.
 * It also checks that a RangeInputStream over the ranges of one UID plus its time zone rebuilds a
 * calendar holding just those parts, and that only some lines feed the digest key. The index
 * helper sets up the event and time-zone descriptors on each call, and value and keyOf look up
 * slots in the index or on a single range.
 */
package org.dmfs.tagindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.rangeio.RangeInputStream;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.simple.SimpleTagRangeDescriptor;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Slot;
import org.dmfs.tree.matcher.digest.DigestFilter;
import org.dmfs.tree.matcher.digest.DigestMatcher;
import org.dmfs.tree.matcher.prefix.PrefixMatcher;
import org.dmfs.tree.matcher.regex.RegexMatcher;
import org.junit.Test;


/**
 * A feed is indexed as WebCal does it: events and time zones as byte ranges, keyed by UID, TZID parameters and a digest of the lines that matter.
 */
public class TagIndexerTest
{
	private final static String TZ = "BEGIN:VTIMEZONE\nTZID:Europe/Berlin\nEND:VTIMEZONE\n";
	private final static String ONE = "BEGIN:VEVENT\nUID:one\nDTSTAMP:20200101T000000Z\nDTSTART;TZID=Europe/Berlin:20200101T100000\nEND:VEVENT\n";
	/**
	 * Lower-case tags; the first test still expects four ranges, so this event is indexed as well.
	 */
	private final static String TWO = "begin:vevent\nUID:two\nDTSTART:20200102T100000Z\nend:vevent\n";
	/**
	 * Shares UID "one" with ONE, so a single UID slot leads to both ranges.
	 */
	private final static String ONE_EXCEPTION = "BEGIN:VEVENT\nUID:one\nRECURRENCE-ID;TZID=Europe/Berlin:20200108T100000\nEND:VEVENT\n";

	private final Matcher2<?> mUid = new PrefixMatcher("UID:");
	private final Matcher2<?> mTzid = new PrefixMatcher("TZID:");
	/**
	 * The value after ";TZID=" is either a quoted string or a run of characters up to the next
	 * colon, comma or semicolon; for ONE that is Europe/Berlin.
	 */
	private final Matcher2<?> mTzidParam = new RegexMatcher(";TZID=", "^(\"[^\"]+\"|[^:,;]+)");
	private final Matcher2<?> mDigest;


	public TagIndexerTest() throws Exception
	{
		mDigest = new DigestMatcher(new DigestFilter()
		{
			@Override
			public boolean accepts(String key)
			{
				// Keys accepted here, DTSTAMP among them, are expected to leave the digest
				// unchanged, as testOnlyLinesThatMatterChangeTheDigest checks.
				return key.isEmpty() || key.startsWith("DTSTAMP");
			}
		});
	}


	/**
	 * A new indexer and new descriptors are built on each call, so the results for one feed never
	 * mix with another's.
	 */
	private TagIndex index(String feed) throws Exception
	{
		TagIndexer indexer = new TagIndexer(new ByteArrayInputStream(feed.getBytes("UTF-8")));
		SimpleTagRangeDescriptor events = new SimpleTagRangeDescriptor("BEGIN:VEVENT\n", "END:VEVENT\n", 10);
		events.addKey(mUid);
		events.addKey(mTzidParam);
		events.addKey(mDigest);
		indexer.addDescriptor(events);
		SimpleTagRangeDescriptor timezones = new SimpleTagRangeDescriptor("BEGIN:VTIMEZONE\n", "END:VTIMEZONE\n", 10);
		timezones.addKey(mTzid);
		indexer.addDescriptor(timezones);
		return indexer.index();
	}


	@SuppressWarnings("rawtypes")
	private static Slot value(TagIndex index, Matcher2<?> key, String value)
	{
		// Compares by toString, and throws AssertionError instead of returning null, so a missing
		// slot fails the test with its value named.
		for (Slot slot : index.slots.get(key))
		{
			if (value.equals(slot.toString()))
			{
				return slot;
			}
		}
		throw new AssertionError("no " + value);
	}


	@SuppressWarnings("rawtypes")
	private static Slot keyOf(TagRange range, Matcher2<?> key)
	{
		for (Slot slot : range.getKeys())
		{
			// Identity comparison: the slot must come from this exact matcher instance.
			if (slot.getMatcher() == key)
			{
				return slot;
			}
		}
		return null;
	}


	@Test
	public void testAnEventIsReadBackWithItsExceptionsAndTimeZone() throws Exception
	{
		String feed = "BEGIN:VCALENDAR\n" + TZ + ONE + TWO + ONE_EXCEPTION + "END:VCALENDAR\n";
		TagIndex index = index(feed);

		assertEquals(4, index.ranges.size());
		// Two UID slots, one and two, although three events carry a UID.
		assertEquals(2, index.slots.get(mUid).size());
		assertEquals("Europe/Berlin", value(index, mTzidParam, "Europe/Berlin").toString());

		// The time zone goes first, then both ranges of UID one; the stream joins them in this
		// order and leaves TWO out.
		List<TagRange> ranges = new ArrayList<TagRange>(index.rangesBySlot.get(value(index, mTzid, "Europe/Berlin")));
		ranges.addAll(index.rangesBySlot.get(value(index, mUid, "one")));

		File file = File.createTempFile("feed", ".ics");
		file.deleteOnExit();
		Files.write(file.toPath(), feed.getBytes("UTF-8"));
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		InputStream in = new RangeInputStream(ranges, raf).setIntro("BEGIN:VCALENDAR\n".getBytes()).setOutro("END:VCALENDAR\n".getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0)
		{
			out.write(b);
		}
		raf.close();
		assertEquals("BEGIN:VCALENDAR\n" + TZ + ONE + ONE_EXCEPTION + "END:VCALENDAR\n", out.toString("UTF-8"));
	}


	@Test
	public void testOnlyLinesThatMatterChangeTheDigest() throws Exception
	{
		String digest = keyOf(index(ONE).ranges.get(0), mDigest).toString();

		assertEquals(digest, keyOf(index(ONE.replace("DTSTAMP:20200101", "DTSTAMP:20210101")).ranges.get(0), mDigest).toString());
		assertNotEquals(digest, keyOf(index(ONE.replace("DTSTART;", "DTEND;")).ranges.get(0), mDigest).toString());
	}
}
