/*
 * Presents a single iCalendar feed over HTTP as a read-only CalDAV client. throttleRequests sends
 * a HEAD request, or reuses a recent one, and records ETag and modification time in the shared
 * WebCalResource. discoverCalendar reads name, color and refresh interval from the start of the
 * feed. sync downloads the feed or reuses the local data file and indexes it into byte ranges
 * keyed by UID. fetchCalendar needs that index from an earlier sync and cuts one item plus the
 * time zones it references out of the data file. Every stream openStream returns is a
 * TeeInputStream, which writes downloaded bytes into the data file as they are read.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.ContentType;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavParseException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.HeadMethod;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.MimeDirInputStream;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.xml.parser.ParserException;

import lombok.SneakyThrows;
import org.dmfs.tagindex.TagIndex;
import org.dmfs.tagindex.TagIndexer;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Slot;
import org.dmfs.tree.matcher.digest.DigestFilter;
import org.dmfs.tree.matcher.digest.DigestMatcher;
import org.dmfs.tree.matcher.prefix.PrefixMatcher;
import org.dmfs.tree.matcher.regex.RegexMatcher;
import org.dmfs.rangeio.RangeInputStream;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.simple.SimpleTagRangeDescriptor;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.converters.StringConverter;

public class WebCalSource extends CalDavClient
{
	/**
	 * Needed by WebCalResource.fromUri and every resource.save call.
	 */
	private final Context context;
	/**
	 * Last HEAD request sent by throttleRequests; it stays null until then, and getHeader and
	 * discoverCalendar test for that.
	 */
	private HeadMethod headResponse;

	final private Set<String> addedUrls = new HashSet<String>();
	/**
	 * Filled by indexCalendar with every indexed item URL and iterated by getChangedUrls.
	 */
	final private Set<String> changedUrls = new HashSet<String>();
	final private Set<String> removedUrls = new HashSet<String>();
	final private Map<String, String> hashes = new HashMap<String, String>(); // item URL -> content hash

	private Time lastModifiedTime;
	private Time lastCheckedTime;

	/**
	 * Its slot text for each component becomes that item's ETag in hashes; it is null if the
	 * digest algorithm is unavailable.
	 */
	private static Matcher2<?> ignoredPropertyFilter;

	/**
	 * Created on the first fetchCalendar call and reused afterwards with a new stream.
	 */
	private EntityDefinition parser = null;

	/**
	 * Feed state shared with the database: data file, stored and server ETag, download, HEAD and
	 * expiry times, refresh rate.
	 */
	private WebCalResource resource;

	/**
	 * WebDAV property names in the CalendarServer and Apple iCal namespaces, converted to and from
	 * String.
	 */
	public static final Encoding<String> sourceProperty = Encoding.create(QualifiedName.get("http://calendarserver.org/ns/", "source"),
		StringConverter.INSTANCE);

	public static final Encoding<String> refreshRateProperty = Encoding.create(QualifiedName.get("http://apple.com/ns/ical/", "refreshrate"),
		StringConverter.INSTANCE);

	static
	{
		try
		{
			ignoredPropertyFilter = new DigestMatcher(new DigestFilter()
			{

				@Override
				public boolean accepts(String key)
				{
					// True for an empty key and for keys starting with DTSTAMP, LAST-MODIFIED,
					// CREATED or SEQUENCE, matched only in all-upper or all-lower case, so a
					// Dtstamp line returns false.
					return TextUtils.isEmpty(key) ? true : key.startsWith("DTSTAMP") || key.startsWith("LAST-MODIFIED") || key.startsWith("CREATED")
						|| key.startsWith("SEQUENCE") || key.startsWith("dtstamp") || key.startsWith("last-modified") || key.startsWith("created")
						|| key.startsWith("sequence");
				}
			});
		}
		catch (NoSuchAlgorithmException e)
		{
			ignoredPropertyFilter = null;
			e.printStackTrace();
		}
	}

	/**
	 * Private and never reassigned here, so isDummyEtagUsed returns false.
	 */
	private boolean readOnly = false;

	/**
	 * Set by indexCalendar; fetchCalendar reads its slots and ranges, so it needs a preceding
	 * sync.
	 */
	private TagIndex parsedCalendar = null;

	private static final Matcher2<?> uidKey = new PrefixMatcher("UID:");
	private static final Matcher2<?> tzidKey = new PrefixMatcher("TZID:");
	/**
	 * Captures the value after ;TZID=, either a double-quoted string or a run ending before a
	 * colon, comma or semicolon; in DTSTART;TZID=Europe/Berlin:... it captures Europe/Berlin.
	 */
	private static final Matcher2<?> tzidParamKey = new RegexMatcher(";TZID=", "^(\"[^\"]+\"|[^:,;]+)");

	public WebCalSource(Context context, String calendarUrl)
	{
		this(context, calendarUrl, false);
	}

	/**
	 * force sets lastDownload to -1, so throttleRequests neither takes its recent-HEAD shortcut
	 * nor counts a local copy, and a failed HEAD falls back to a GET.
	 */
	public WebCalSource(Context context, String calendarUrl, boolean force)
	{
		super(calendarUrl);
		this.baseUri = URI.create(calendarUrl);
		this.setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		this.lastModifiedTime = null;
		this.lastCheckedTime = null;
		this.context = context;
		this.resource = WebCalResource.fromUri(context, Uri.parse(calendarUrl));
		if (force)
			this.resource.setLastDownload(-1L);
	}

	/**
	 * The markers end in a bare line feed because TeeInputStream has already turned every carriage
	 * return into one, so a CRLF line arrives as two line feeds and BEGIN:VEVENT still matches.
	 */
	private void indexCalendar(InputStream is, String mimeComponent) throws IOException, NoSuchAlgorithmException, ParserException
	{
		long start = System.currentTimeMillis();
		TagIndexer hlp = new TagIndexer(is);

		SimpleTagRangeDescriptor desc = new SimpleTagRangeDescriptor("BEGIN:" + mimeComponent + "\n", "END:" + mimeComponent + "\n", 10);
		// Keys kept per component: the digest used as hash, the UID, and every TZID parameter,
		// which fetchCalendar uses to find time zones.
		desc.addKey(ignoredPropertyFilter);
		desc.addKey(uidKey);
		desc.addKey(tzidParamKey);
		hlp.addDescriptor(desc);

		// Time zones are indexed by their own TZID so items can be matched to them.
		desc = new SimpleTagRangeDescriptor("BEGIN:VTIMEZONE\n", "END:VTIMEZONE\n", 10);
		desc.addKey(tzidKey);
		hlp.addDescriptor(desc);

		parsedCalendar = hlp.index();

		int n = 0;

		// map the URL of each component to the hash of its content
		for (TagRange comp : parsedCalendar.ranges)
		{
			Slot plist = null;
			Slot uid = null;
			for (Slot slot : comp.getKeys())
			{
				if (slot.getMatcher() == uidKey)
					uid = slot;
				else if (slot.getMatcher() == ignoredPropertyFilter)
					plist = slot;
			}
			if (uid != null)
			{
				String calUri = baseUri.toString() + "#" + uid.toString();

				// scanFeed cleared the sets, so a UID seen twice is stored once and keeps the hash
				// of its last component.
				this.changedUrls.add(calUri); // assume all changed
				this.hashes.put(calUri, plist.toString());
				n += 1;
			}
			else
				Log2.e("WebCal", "no UID found in " + mimeComponent + " Object from " + comp.getStartOffset() + " to " + comp.getEndOffset()
					+ " - ignoring");
		}

		Log2.i("WebCal", "indexed " + n + " " + mimeComponent + " objects in " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Turns #RRGGBB or RRGGBBAA into an opaque ARGB int: #FF8800 becomes 0xFFFF8800, and FF880080
	 * is shifted right by 8 to drop the trailing alpha byte, giving the same value. Null or
	 * unparseable input gives null.
	 */
	private Integer parseColor(String color)
	{
		if (color == null)
			return null;

		if (color.startsWith("#"))
			color = color.substring(1);

		try
		{
			int colorValue = (int) Long.parseLong(color, 16);
			if (color.length() > 6)
			{
				// 8 hex digits, alpha is present
				colorValue = (colorValue >> 8) & 0xffffff;
			}
			colorValue |= 0xff000000;
			return colorValue;
		}
		catch (NumberFormatException e)
		{
			Log2.d("WebCal", "error in color " + color);
		}
		return null;
	}

	/**
	 * Clears the three URL sets before indexing, so each sync reports only what the latest read of
	 * the feed contains; closing the stream even on failure also closes a data file being written.
	 */
	private void scanFeed(String componentType) throws IOException, NoSuchAlgorithmException, ParserException
	{

		Log2.i("WebCal", "scanning ics feed!");

		addedUrls.clear();
		changedUrls.clear();
		removedUrls.clear();

		InputStream in = openStream();
		try
		{
			indexCalendar(in, componentType);
		}
		finally
		{
			in.close();
		}
	}

	@SneakyThrows
	private InputStream openStream() throws IOException
	{
		boolean usingCachedFile = false;
		if (!resource.isStale())
		{
			usingCachedFile = true;
			try
			{
				// there's a saved copy and it's still fresh, so can work off that
				FileInputStream fis = new FileInputStream(resource.getDataFile());
				// Writes go to a discarding sink because the data file is the source here and must
				// not be rewritten while read.
				return new TeeInputStream(fis, new OutputStream()
				{
					@Override
					public void write(int oneByte) throws IOException
					{
					}
				});
			}
			catch (Exception e)
			{
				// carry on and download the feed again
			}
		}

		// no usable local copy, download the feed
		GetMethod getMethod = new GetMethod(baseUri);

		// If-None-Match is sent only when the fresh-copy path wasn't tried and the data file
		// exists, so a 304 can be served from it; after a failed open of a fresh copy the GET is
		// unconditional.
		if (resource.getStoredEtag() != null && !usingCachedFile && resource.getDataFile().exists())
		{

			Log2.i("WebCal", "using if-none-match: " + resource.getStoredEtag());
			getMethod.setIfNoneMatch(resource.getStoredEtag());

		}
		// On success the download time, a future Expires value and the ETag are saved before any
		// body byte is read.
		if (execute(getMethod))
		{
			MimeDirInputStream mfs = new MimeDirInputStream(getMethod.getContent());

			resource.setLastDownload(System.currentTimeMillis());
			long exp = getMethod.getExpires();
			// -1 means no Expires value; a past date keeps the previous expiry time.
			if (exp != -1)
			{
				if (exp > System.currentTimeMillis())
				{
					Log2.i("WebCal", "local copy will expire on : " + exp);
					resource.setExpiryTime(exp);
				}
			}
			// The marker string stands for a response without ETag and is not stored.
			if (!"---no etag returned on GET---".equals(getMethod.getEtag()))
			{
				resource.setStoredEtag(getMethod.getEtag());
			}
			resource.save(context);
			File f = resource.getDataFile();
			FileOutputStream fos = new FileOutputStream(f);
			return new TeeInputStream(mfs, fos);
		}
		if (getMethod.getStatusCode() == 304)
		{
			resource.setLastDownload(System.currentTimeMillis());
			resource.save(context);
			// server confirms that there wasn't a change.
			Log2.i("WebCal", "Server retured \"not modified\" - using local copy");
			return new TeeInputStream(new FileInputStream(resource.getDataFile()), new OutputStream()
			{
				@Override
				public void write(int oneByte) throws IOException
				{
				}
			});

		}
		// A 404 raises DavParseException with the response body; any other status raises
		// HttpStatusException, which sync inspects for retries.
		if (getMethod.getStatusCode() == 404)
		{
			throw new DavParseException("get on '" + baseUri + "' failed with 404 Not Found " + EntityUtils.toString(getMethod.getEntity()));
		}

		throw new HttpStatusException(getMethod.getStatusCode(), "get", EntityUtils.toString(getMethod.getEntity()));
	}

	/**
	 * Answers from the last HEAD response only, giving the header's first value, or null if no
	 * HEAD ran or the header is absent.
	 */
	@Override
	public String getHeader(String key)
	{
		if (headResponse == null)
			return null;
		Header[] headers = headResponse.getHeaders(key);
		if (headers == null || headers.length == 0)
			return null;
		return headers[0].getValue();
	}

	/**
	 * Retries without delay. 5xx responses are retried until 8 attempts have failed, while other
	 * statuses are rethrown at once. With a non-empty token, a 403 or 412, or a 400 from a host
	 * containing "google", clears the token and retries once. Indexing errors are rethrown as
	 * IOException.
	 */
	@Override
	public void sync(String syncToken, boolean todos, boolean isDefaultCalendar) throws IOException
	{
		// The token-reset path also consumes an attempt but never throws, and because it clears
		// the token it is taken at most once.
		int retries = 8;
		while (true)
		{
			try
			{
				needsFullRefresh = false;
				calendarQuery = false;
				scanFeed(todos ? "VTODO" : "VEVENT");
			}
			catch (HttpStatusException httpStatusException)
			{
				// && binds tighter than ||, so the google host test applies to 400 only, while 403
				// or 412 qualifies from any host.
				if (!TextUtils.isEmpty(syncToken)
					&& (httpStatusException.statusCode == 403 || httpStatusException.statusCode == 412 || httpStatusException.statusCode == 400
						&& baseUri.getHost().contains("google")))
				{
					Log2.v("WebCal", "sync-collection error, retrying with full sync");
					retries--;
					syncToken = "";
					continue;
				}
				if (--retries <= 0 || httpStatusException.statusCode < 500)
				{
					throw httpStatusException;
				}
				Log2.w("WebCal", "Server error - retrying up to " + retries + " times");
				continue;
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
				throw new IOException(e);
			}
			catch (ParserException q)
			{
				q.printStackTrace();
				throw new IOException(q);
			}
			return;
		}
	}

	/**
	 * No request is made; fetchCalendar reads each item from the indexed data file instead.
	 */
	@Override
	public void multiget(List<String> guids)
	{
	}

	/**
	 * Returns true without a request when a local copy exists and the last HEAD was under 59 s
	 * ago. Otherwise it sends HEAD; if that fails or isn't text/calendar while lastDownload is
	 * negative, it falls back to a GET and checks that the body starts with BEGIN:VCALENDAR.
	 */
	@Override
	public boolean throttleRequests() throws IOException
	{
		long now = System.currentTimeMillis();
		if (resource.getLastDownload() > 0)
		{
			// we've already got a local copy
			if (resource.getLastHead() > now - 59000)
			{
				// Copying the stored ETag and setting the remote time 1 ms before the download
				// makes the server look unchanged since the local copy.
				resource.setServerEtag(resource.getStoredEtag());
				resource.setRemoteTime(resource.getLastDownload() - 1L);
				resource.setLastHead(now);
				resource.save(context);
				return true;
			}
		}

		Log2.v("WebCal", "running Head request");
		headResponse = new HeadMethod(baseUri);
		boolean headSucceeded = execute(headResponse);

		// && binds tighter than ||, so this branch runs for a successful text/calendar HEAD, or
		// whenever lastDownload is 0 or more even after a failed HEAD; only a negative
		// lastDownload, as set by force, with a bad HEAD reaches the GET below.
		if (headSucceeded && "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mimeType)
			|| resource.getLastDownload() >= 0)
		{
			Log2.i("WebCal", "content-type " + headResponse.getContentType());
			Log2.i("WebCal", "etag " + headResponse.getEtag());
			String etag = headResponse.getEtag();
			if (!"---no etag returned on HEAD---".equals(etag))
			{
				resource.setServerEtag(etag);
			}

			long newTime = headResponse.getLastModified();
			// ignore modification dates older than 100 days
			if (newTime > (now - 8640000000L))
			{
				Log2.v("WebCal", "last modification: " + newTime);
				resource.setRemoteTime(newTime);
			}

			// Without an ETag, a Last-Modified within the last minute may just be the server's
			// current time; a second HEAD 1.1 s later tells them apart, and a changed value clears
			// the remote time to -1.
			if (etag == null || "---no etag returned on HEAD---".equals(etag))
			{
				if (newTime > (now - 60000))
				{
					// that's within the last minute, wait a second and repeat the request
					Log2.i("WebCal", "last-modified just changed, checking again");
					try
					{
						Thread.sleep(1100);
					}
					catch (InterruptedException e)
					{
						// ignore
						e.printStackTrace();
					}
					// Reuses the same HeadMethod, so headResponse afterwards holds the second
					// response.
					if (execute(headResponse))
					{
						if (newTime != headResponse.getLastModified())
						{
							// again, HEAD says that last-modified just changed, that's probably
							// a server tweak that doesn't comply to the http standard
							Log2.v("WebCal", "ignoring last-modified, look like it's always the current time");
							resource.setRemoteTime(-1);
						}
					}
				}
			}
			// lastHead is recorded only when a local copy exists, which is what the 59 s shortcut
			// above checks.
			if (resource.getLastDownload() > 0)
			{
				// we've already got a local copy
				resource.setLastHead(now);
				resource.save(context);

			}
			// successful HEAD response with ics content-type, or a local copy is present
			return headSucceeded && "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mimeType)
				|| resource.getLastDownload() > 0;
		}
		// Reading through openStream also stores the fetched feed in the data file.
		Log2.i("WebCal", "HEAD request failed, retrying GET request");
		InputStreamReader isr = null;
		try
		{
			isr = new InputStreamReader(openStream());
			// Only the first 1024 chars are kept for the check; a read may return fewer, and -1 on
			// an empty body leads to false.
			char[] buffer = new char[1024];
			char[] discard = new char[32768];
			int count = isr.read(buffer);
			while (isr.read(discard) > 0)
			{
				// read the rest, so the whole feed gets stored
			}
			if (count > 0)
			{
				String start = new String(buffer, 0, count);
				// Compared in upper case with Locale.ENGLISH, so begin:vcalendar also passes.
				return start.toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");
			}
		}
		catch (Exception e)
		{
			// Any failure, including an HTTP error status from openStream, yields false.
			Log2.e("WebCal", "could not fetch data", e);
		}
		finally
		{
			if (isr != null)
			{
				isr.close();
			}
		}
		return false;
	}

	protected static final String[] wellKnownPaths4 = new String[] { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/",
			"/principals/", "/", "/remote.php/caldav/", "/owncloud/remote.php/caldav/" };

	/**
	 * Each pattern is applied only to the first 1024 characters read in discoverCalendar; the name
	 * runs to the end of its line.
	 */
	private static final Pattern calendarNamePattern = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern colorPattern = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches durations such as PT1H or P1D; a week form such as P1W doesn't match, and the size
	 * rule applies instead.
	 */
	private static final Pattern ttlPattern = Pattern.compile("X-PUBLISHED-TTL:\\s*(P[0-9DTHMS]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * scheduleTag is an item URL as built in indexCalendar. The item's byte ranges, preceded by
	 * the VTIMEZONE ranges its TZID parameters name, are read from the data file and parsed. The
	 * offsets fit the file because the indexed stream and the written file carry the same bytes
	 * after CR-to-LF replacement.
	 */
	@Override
	public VCalendar fetchCalendar(String scheduleTag) throws IOException
	{
		Log2.v("WebCal", "receiving calendar from url: " + scheduleTag);
		File f = resource.getDataFile(); // always the same file
		{
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try
			{
				// find parts belonging to UID
				Slot uid = null;
				// Linear search over every indexed UID, comparing the URL each one would have with
				// scheduleTag.
				for (Slot key : parsedCalendar.slots.get(uidKey))
				{
					if (scheduleTag.equals(baseUri.toString() + "#" + key.toString()))
					{
						uid = key;
						break;
					}
				}

				List<TagRange> ranges = new ArrayList<TagRange>(32);

				// Holds TZIDs already added, so a zone referenced by several properties is
				// included once.
				Set<String> done = new HashSet<String>(8);

				List<Slot> tzids = parsedCalendar.slots.get(tzidKey);
				if (tzids != null)
				{
					// find and add timezones, this is slightly more complicated than you'd expect
					for (TagRange range : parsedCalendar.rangesBySlot.get(uid))
					{
						for (Slot slot : range.getKeys())
						{
							if (slot.getMatcher() == tzidParamKey)
							{
								// The parameter text, which tzidParamKey allows to be
								// double-quoted, passes through CertificateCodec.unquote before
								// comparison with each VTIMEZONE's TZID slot.
								String tzid = CertificateCodec.unquote(slot.toString());
								if (!done.contains(tzid))
								{
									for (Slot tzidSlot : tzids)
									{
										if (TextUtils.equals(tzidSlot.toString(), tzid))
										{
											Log2.d("WebCal", "adding '" + tzid + "' to ranges");
											done.add(tzid);
											// add timezone if not added before
											ranges.addAll(parsedCalendar.rangesBySlot.get(tzidSlot));
										}
									}
								}
							}
						}
					}

				}
				// Time zones are added first, so they precede the item inside the generated
				// VCALENDAR.
				ranges.addAll(parsedCalendar.rangesBySlot.get(uid));

				RangeInputStream ris = new RangeInputStream(ranges, raf);
				try
				{
					// The ranges hold only components, so the VCALENDAR wrapper and VERSION line
					// are supplied around them.
					ris.setIntro("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes());
					ris.setOutro("END:VCALENDAR\r\n".getBytes());
					if (parser == null)
						parser = new EntityDefinition(ris, "UTF-8", 29);
					else
						parser.setStream(ris);

					VCalendar calendar = (VCalendar) ComponentRegistry.parse(parser, 93);
					if (calendar != null)
						calendar.setEtag(getEtag(scheduleTag));

					return calendar != null ? calendar : null;
				}
				finally
				{
					ris.close();
				}
			}
			catch (Exception e)
			{
				Log2.v("WebCal", " " + e.getMessage());
				e.printStackTrace();
				return null;
			}
			finally
			{
				raf.close();
			}
		}
	}

	@Override
	public void deleteItem(String href)
	{
		// cannot do this with WebCal
	}

	/**
	 * Reports every feature as unsupported.
	 */
	@Override
	public boolean hasServerFeature(String featureName)
	{
		return false;
	}

	/**
	 * Returns the hash stored by indexCalendar, or null for a URL not seen in the last scan.
	 */
	@Override
	public String getEtag(String uri)
	{
		return hashes.get(uri);
	}

	/**
	 * Reads the calendar's name, color and refresh interval from the feed and returns its resource.
	 */
	@Override
	public AbstractCalendarResource discoverCalendar()
	{

		// Runs throttleRequests first when no HEAD has been sent, so headResponse can supply a
		// file name below; its errors are only printed.
		if (headResponse == null)
		{
			try
			{
				throttleRequests();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		String result = null;

		InputStreamReader isr = null;
		try
		{
			// The whole stream is drained so a downloaded feed is stored completely, and total
			// counts the characters read.
			isr = new InputStreamReader(openStream());
			char[] buffer = new char[1024];
			char[] discard = new char[8192];
			int count = isr.read(buffer);
			int total = count;
			int n;
			while ((n = isr.read(discard)) > 0)
			{
				total += n;
			}
			Log2.i("WebCal", "calendar size " + total + " bytes");
			if (count > 0)
			{
				String start = new String(buffer, 0, count);
				Matcher m = calendarNamePattern.matcher(start);
				if (m.find())
				{
					result = m.group(1);
					resource.setDisplayName(result);
				}
				else
				{
					Log2.i("WebCal", "no name found");
				}
				m = colorPattern.matcher(start);
				if (m.find())
				{
					Integer color = parseColor(m.group(1));
					if (color != null)
					{
						resource.setColor(color);
					}
				}
				else
				{
					Log2.i("WebCal", "no color found");
				}
				m = ttlPattern.matcher(start);
				if (m.find())
				{
					String ttl = m.group(1);
					compat.calendar.common.Duration dur = new compat.calendar.common.Duration();
					dur.parse(ttl, true);
					// never use less than 1/2h
					resource.setRefreshRate(Math.max(dur.toMillis(), 1800000L));
					Log2.i("WebCal", "set max update interval based on TTL to " + dur.toMillis() + " ms");
				}
				else
				{
					// bigger calendars are refreshed less often, at most 96 times a day
					int f = Math.max(1, Math.min((1024 * 1024) / total, 96));
					resource.setRefreshRate(24 * 60 * 60 * 1000 / f);
					Log2.i("WebCal", "not TTL found, set max update interval to " + (24 * 60 * 60 / f) + " s");
				}
			}
		}
		catch (Exception e)
		{
			Log2.e("WebCal", "error while reading calendar", e);
		}
		finally
		{
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (IOException e)
				{
					// ignore exceptions on close
				}
			}
		}

		// Without X-WR-CALNAME, the name comes from the HEAD response's file name or the last URL
		// path segment: /feeds/team_events.ics becomes team events, and an empty result, as for
		// path /, falls back to the whole path.
		if (result == null && headResponse != null)
		{
			result = headResponse.getFilename();
			if (result == null)
			{
				result = baseUri.getPath();
				result = result.substring(result.lastIndexOf('/') + 1);
			}

			if (result.endsWith(".ics"))
			{
				result = result.substring(0, result.length() - 4);
			}
			if (result.length() > 0)
				result = result.replace("_", " ");

			else
				result = baseUri.getPath();

			resource.setDisplayName(result);
		}

		return resource;
	}

	@Override
	public String normalizeUrl(String href)
	{
		return baseUri.resolve(href).toString();
	}

	@Override
	public Iterator<String> getRemovedUrls()
	{
		return this.removedUrls.iterator();
	}

	/**
	 * Backed by addedUrls, which this class only clears; indexed items are reported through
	 * getChangedUrls.
	 */
	@Override
	public Iterator<String> getUpdatedUrls()
	{
		return this.addedUrls.iterator();
	}

	@Override
	public Iterator<String> getChangedUrls()
	{
		return this.changedUrls.iterator();
	}

	/**
	 * reset sets needsFullRefresh and clears calendarQuery; each sync attempt sets both false.
	 */
	private boolean needsFullRefresh = false;
	private boolean calendarQuery = true;

	/**
	 * A following sync rescans the feed and refills changedUrls.
	 */
	@Override
	public void reset()
	{
		// everything needs to be refreshed
		this.addedUrls.clear();
		this.changedUrls.clear();
		this.removedUrls.clear();
		this.needsFullRefresh = true;
		this.calendarQuery = false;
	}

	@Override
	public boolean isDummyEtagUsed()
	{
		return readOnly;
	}

	/**
	 * Returns needsFullRefresh, so it is true only between reset and the next sync attempt.
	 */
	@Override
	public boolean isIncremental()
	{
		return needsFullRefresh;
	}

	/**
	 * True from construction until the first sync attempt or reset, false afterwards.
	 */
	@Override
	public boolean isCalendarQuery()
	{
		return calendarQuery;
	}

	/**
	 * An {@link InputStream} that copies all bytes it reads to an {@link OutputStream}, replacing carriage returns by line feeds.
	 */
	private static class TeeInputStream extends InputStream
	{
		private final InputStream source;
		private final OutputStream target;

		public TeeInputStream(InputStream source, OutputStream target)
		{
			this.source = source;
			this.target = target;
		}

		/**
		 * Closes both streams; for a download this finishes the data file.
		 */
		@Override
		public void close() throws IOException
		{
			source.close();
			target.close();
		}

		@Override
		public int read() throws IOException
		{
			int b = source.read();
			// replace carriage returns by line feeds
			if (b == '\r')
				b = '\n';

			// -1 at end of stream is passed on without writing.
			if (b >= 0)
				target.write(b);
			return b;
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			// Delegates to the three-argument read, which applies the same replacement.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException
		{
			// replace carriage returns by line feeds
			int n = source.read(buffer, offset, count);
			// A result of 0 or -1 writes nothing.
			if (n > 0)
			{
				for (int i = 0; i < n; i++)
				{
					// Replacing in the caller's buffer before writing keeps returned and stored
					// bytes identical; a CRLF pair becomes two line feeds.
					if(buffer[offset+i] == '\r')
						buffer[offset+i] = '\n';
				}
				target.write(buffer, offset, n);
			}
			return n;

		}
	}
}
