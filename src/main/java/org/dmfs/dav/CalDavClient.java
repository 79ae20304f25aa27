package org.dmfs.dav;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.davpush.client.PushProperties;
import org.dmfs.android.davpush.headers.WasWokenUp;
import org.dmfs.android.syncutils.AccountResourceStore;
import org.dmfs.calendarsync.CalendarResourceHolder;
import org.dmfs.client.RequestSender;
import org.dmfs.text.tokens.TokenResolver;
import org.dmfs.collections.collectors.UriCollector;
import org.dmfs.dav.account.AccountProperties;
import org.dmfs.dav.caldav.CompFilter;
import org.dmfs.dav.caldav.FilterElement;
import org.dmfs.dav.caldav.TimeRange;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavParseException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.methods.CalendarMultigetReport;
import org.dmfs.dav.methods.CalendarQueryReport;
import org.dmfs.dav.methods.DeleteMethod;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.methods.PostMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.methods.PutMethod;
import org.dmfs.dav.methods.SyncCollectionReport;
import org.dmfs.dav.parsing.CalendarHomeSet;
import org.dmfs.dav.parsing.CurrentUserPrivilegeSet;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.CalendarProxyReadFor;
import org.dmfs.dav.parsing.HrefListProperty;
import org.dmfs.dav.parsing.MountpointTargetUrl;
import org.dmfs.dav.parsing.ResourceType;
import org.dmfs.dav.parsing.ResponseCallback;
import org.dmfs.dav.parsing.CalendarProxyWriteFor;
import org.dmfs.dav.parsing.SupportedCalendarComponentSet;
import org.dmfs.dav.parsing.CalendarUserAddressSet;
import org.dmfs.dav.parsing.TextProperty;
import org.dmfs.dav.properties.PropertyChanges;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.properties.calendarserver.CalendarServerProperties;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.CalDavPrincipal;
import org.dmfs.dav.resources.FallbackValue;
import org.dmfs.dav.resources.Principal;
import org.dmfs.dav.resources.PrincipalUrls;
import org.dmfs.dav.resources.SimplePrincipal;
import org.dmfs.dav.scheduling.SchedulingProperties;
import org.dmfs.dav.sharing.SharingProperties;
import org.dmfs.dav.sync.SyncProperties;
import org.dmfs.xml.Encoding;
import org.dmfs.functional.iterables.composite.Flatten;
import org.dmfs.functional.iterables.decorators.Transform;
import org.dmfs.functional.providers.Provider;
import org.dmfs.http.ResponseParsers;
import org.dmfs.http.entities.BufferedEntity;
import org.dmfs.http.exceptions.ConnectionException;
import org.dmfs.http.exceptions.NotFoundException;
import org.dmfs.http.exceptions.RequestException;
import org.dmfs.http.exceptions.ServerErrorException;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.iteration.Fallbacks;
import org.dmfs.iteration.adapters.Iterate;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.exceptions.ParseException;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.sync.SyncException;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.webcal.WebCalSource;
import org.dmfs.webdav.DavSession;
import org.dmfs.webdav.MultiStatusResponse;
import org.dmfs.webdav.property.PropFindRequest;
import org.dmfs.webdav.property.PropPatchRequest;

/**
 * A CalDAV client to synchronize calendars with a server.
 */
public class CalDavClient extends DavClient
{

	private static final Pattern invalidCharsPattern = Pattern.compile("[^a-zA-Z0-9_\\.-]*");

	/**
	 * A list of known paths where we can find the principal URL.
	 */
	protected static final String[] wellKnownPaths2 = { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/", "/principals/", "/",
		"/remote.php/caldav/", "/owncloud/remote.php/caldav/" };

	/**
	 * The resource ids seen so far, used to skip duplicate resources.
	 */
	private Set<String> resourceIds;

	/**
	 * A Map to associate a URL with its etag.
	 */
	private Map<String, String> etags;

	/**
	 * The context in which this client runs.
	 */
	private final Context context;

	/**
	 * The session used for PROPFIND and PROPPATCH requests.
	 */
	private final DavSession executor2;

	/**
	 * The optional cache to use to avoid syncing all data on every update.
	 */
	private AccountResourceStore cache;

	/**
	 * The class of the component we are currently working with (VEvent or VTodo), used to filter out items of other types.
	 */
	private Class<? extends Component> componentClass;

	/**
	 * A list to collect URLs that have been updated.
	 */
	private Set<String> updatedUrls = new HashSet<String>();

	/**
	 * A list to collect URLs that have been removed.
	 */
	private Set<String> removedUrls = new HashSet<String>();

	/**
	 * A list to collect URLs that have been changed (incremental sync).
	 */
	private Set<String> changedUrls = new HashSet<String>();

	/**
	 * True if the last run was an incremental sync.
	 */
	private boolean incremental;

	/**
	 * True if the last run used a calendar-query with a time range.
	 */
	private boolean calendarQuery = true;

	/**
	 * Keeps a set of the available collections
	 */
	private Set<String> collectionUrls;

	/**
	 * The parser for calendar data.
	 */
	private EntityDefinition parser = null;

	/**
	 * Calendars fetched by multiget, by URL.
	 */
	private Map<String, VCalendar> prefetchedCalendars = new HashMap<String, VCalendar>();

	/**
	 * True if a dummy etag was used because the server didn't return one.
	 */
	private boolean dummyEtagUsed;

	/**
	 * Indicates that more items are present and the client has to run another sync-collection -report to retrieve them. (507 http code)
	 */
	private boolean moreToCome;

	/**
	 * Limit sent with sync-collection. sync() sets a positive limit to 0 after a 507 or 403.
	 */
	private int resultLimit;

	/**
	 * When set, discoverCalendar also asks for the push subscribe URL, transports and topic.
	 */
	private boolean davPush;

	/**
	 * The result of the last OPTIONS request.
	 */
	private OptionsMethod capabilities;

	/**
	 * Creates a new CalDAV client to sync with <code>url</code>.
	 * 
	 * @param context
	 *            The Android context in which the client runs.
	 * @param url
	 *            The url to sync with.
	 */
	public CalDavClient(Context context, String url)
	{
		super(url);
		this.etags = new HashMap<String, String>();
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", (TokenResolver) null);
		rangeStart = null;
		rangeEnd = null;
		// Only this constructor sets a context; clients built otherwise get no subscription
		// resources from scanCalendars.
		this.context = context;
		executor2 = new DavSession(new DavContext());
	}

	/**
	 * Creates a new CalDAV client to sync with <code>url</code>. This constructor may only be used if no Android specific resources (e.g. WebCal) are used.
	 * 
	 * @param url
	 *            The url to sync with.
	 */
	public CalDavClient(String url)
	{
		super(url);
		this.etags = new HashMap<String, String>();
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", (TokenResolver) null);
		rangeStart = null;
		rangeEnd = null;
		this.context = null;
		executor2 = new DavSession(new DavContext());
	}

	private Time rangeStart;
	private Time rangeEnd;

	public CalDavClient(String url, Time rangeStart, Time rangeEnd)
	{
		super(url);
		this.etags = new HashMap<String, String>();
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", (TokenResolver) null);
		// An event calendar-query gets a time-range filter only when both bounds are set.
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.context = null;
		executor2 = new DavSession(new DavContext());
	}

	/**
	 * Maps a discovered principal to the principals of its calendar home sets.
	 */
	private static Iterable resourcesOf(PrincipalUrls principalUrls)
	{
		return new Transform<>(uri -> createResource(principalUrls, uri), principalUrls.getCalendarHomeSets());
	}

	/**
	 * Returns the value of the given provider. This ensures that an empty Iterable is returned if one of the propfind requests fail with an error.
	 */
	private static Iterable fallbackIterable(Provider provider)
	{
		return (Iterable) new FallbackValue<>(provider, Fallbacks.emptyIterable()).value();
	}

	public static class UploadResult
	{
		public String etag;
		public String href;
	}

	/**
	 * Updates the contents of a calendar.
	 * 
	 * @param holder
	 *            The {@link CalendarResourceHolder} representing the target resource.
	 * @param href
	 *            The relative URI of the entry.
	 * @param etag
	 *            The etag to use for the operation.
	 * @param calendar
	 *            A {@link VCalendar} object holding the events to add to the calendar.
	 * @param isnew
	 *            Whether the target entry is expected to be new.
	 * 
	 * @return The new etag or null if the upload failed.
	 */
	private String putCalendar(CalendarResourceHolder holder, String href, String etag, VCalendar calendar, boolean isnew)
	{

		PutMethod method = new PutMethod(baseUri.resolve(href));
		method.setContentType("text/calendar; charset=utf-8");
		MimeDirEntity entity = new MimeDirEntity(calendar);
		method.setEntity(entity);
		// For new items, If-None-Match keeps an existing resource at href from being overwritten.
		// Updates send If-Match with the known etag instead.
		if (isnew)
		{
			method.setIfNoneMatch();
		}
		else
		{
			method.setIfMatch(etag);
		}
		if (execute(method))
		{
			String result = method.getEtag();
			// The connection is released only after the ETag header has been read from it.
			method.releaseConnection();
			// If the server sends no ETag or one of these placeholder texts, a fixed dummy ETag is
			// stored instead so the caller still gets a non-empty value. dummyEtagUsed records
			// this for isDummyEtagUsed().
			if (TextUtils.equals("no etag returned by david webbox", result) || TextUtils.equals("no etag returned", result) || TextUtils.isEmpty(result))
			{
				result = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				dummyEtagUsed = true;
			}
			// The "W/" or "w/" prefix of a weak ETag is cut before unquoting, so W/"abc" is passed
			// to unquote as "abc".
			if (result != null && (result.startsWith("w/") || result.startsWith("W/")))
			{
				result = CertificateCodec.unquote(result.substring(2));
			}
			return result;
		}
		else if ((method.getStatusCode() == 412 /* error 412 */|| method.getStatusCode() == 500) && !isnew)
		{
			/*
			 * Retry the upload with an unquoted ETag in the If-Match header.
			 */
			method = new PutMethod(baseUri.resolve(href));
			method.setContentType("text/calendar; charset=utf-8");
			method.setEntity(new MimeDirEntity(calendar));
			Log2.w("org.dmfs.dav.CalDav", "upload failed with error 412 or 500, triggering unqoted ETag workaround.");
			method.setUnquotedIfMatch(etag);
			if (execute(method))
			{
				String result = method.getEtag();
				if (TextUtils.equals("no etag returned by david webbox", result) || TextUtils.equals("no etag returned", result) || TextUtils.isEmpty(result))
				{
					result = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
					dummyEtagUsed = true;
				}
				return result;
			}
		}
		// Reached when every attempt failed. The body logged here is the entity built for the
		// first attempt.
		Log2.w("org.dmfs.dav.CalDav", "could not upload data:\n");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		entity.writeTo(output);
		Log2.w("org.dmfs.dav.CalDav", output.toString());
		return null;
	}

	private UploadResult addMember(CalDavCalendarResource resource, VCalendar calendar)
	{

		PostMethod method = new PostMethod(resource.getAddMemberUrl());
		method.setContentType("text/calendar; charset=utf-8");
		MimeDirEntity entity = new MimeDirEntity(calendar);
		method.setEntity(entity);
		UploadResult result = new UploadResult();

		if (execute(method))
		{
			result.etag = method.getEtag();
			String location = method.getLocation();
			if (location != null)
			{
				// With add-member the server chooses the name. A Location header, if sent, is
				// resolved against baseUri; without one, href stays null.
				result.href = baseUri.resolve(location).toString();
			}
			if (TextUtils.equals("no etag returned by david webbox", result.etag) || TextUtils.equals("no etag returned", result.etag)
				|| TextUtils.isEmpty(result.etag))
			{
				result.etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				dummyEtagUsed = true;
			}
			if (result.etag != null && (result.etag.startsWith("w/") || result.etag.startsWith("W/")))
			{
				result.etag = CertificateCodec.unquote(result.etag.substring(2));
			}
			return result;
		}
		Log2.w("org.dmfs.dav.CalDav", "could not upload data:\n");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		entity.writeTo(output);
		Log2.w("org.dmfs.dav.CalDav", output.toString());
		return null;
	}

	/**
	 * A static factory method to create {@link SimplePrincipal}s.
	 */
	private static Principal createResource(PrincipalUrls principalProvider, URI arg)
	{
		return new SimplePrincipal(arg, principalProvider);
	}

	/**
	 * Runs a calendar-query on the current uri to retrieve event uris.
	 * 
	 * @param filter
	 *            The filter to use for the query.
	 * @throws DavParseException
	 * @throws HttpStatusException
	 */
	private void runCalendarQuery(FilterElement filter) throws DavParseException, HttpStatusException
	{

		// drop existing data (has already been returned)
		updatedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		CalendarQueryReport request = new CalendarQueryReport(baseUri);
		request.addProperty(DavProperty.createDefault("getetag"));
		request.addProperty(DavProperty.createDefault("getcontenttype"));

		final String basePath = baseUri.getPath();
		request.setFilter(filter);
		request.setResultHandler(new ResponseCallback()
		{

			@Override
			public boolean gotResponse(DavResponse response)
			{
				DavProperty etagProp = response.getProperty("getetag");
				// The entry whose path equals baseUri's path is the collection itself and is
				// skipped. Status 0 is accepted like 200 for both the property and the response.
				if (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0) && !basePath.equals(response.getHref().getPath()))
				{
					if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 0)
					{
						String href = response.getHref().toString();
						// Items already in the cache get neither an etag nor an entry in
						// updatedUrls.
						if (cache == null || !cache.hasUri(href))
						{
							String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());
							etags.put(href, etag);
							Log2.i("org.dmfs.dav.CalDav", "item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
							updatedUrls.add(href);
						}
					}
					response.reset();
				}
				return true;
			}
		});

		// A 404 becomes DavParseException, which sync() does not retry. Every other failure
		// becomes HttpStatusException and goes through sync()'s retry rules.
		if (!execute(request))
		{
			if (request.getStatusCode() == 404)
			{
				throw new DavParseException("calendar query on '" + baseUri + "' failed with 404 Not Found " + request.getBody());
			}
			else
			{
				throw new HttpStatusException(request.getStatusCode(), "calendar-query", request.getBody());
			}
		}
	}

	/**
	 * Scans the given principal for calendar resources and adds them to the resources list.
	 * 
	 * @param principal
	 *            The principal to scan.
	 * @param resources
	 *            The list to add the found resources to.
	 * @param depth
	 *            The number of levels to scan.
	 */
	private void scanCalendars(final Principal principal, List<AbstractCalendarResource> resources, int depth)
	{
		// Scanning stops at depth 0. findCalendars starts at 1, so only one level of nested
		// collections below a home set is searched.
		String uri = principal.getUri().toString();

		// limit on caldav relations
		if (depth > 0)
		{

			// the path of the (calendar home) collection, to skip the collection itself
			String collectionPath = "/";
			try
			{
				collectionPath = new URI((uri.endsWith("/") ? uri : uri + "/")).getPath();
			}
			catch (URISyntaxException e1)
			{
				e1.printStackTrace();
			}

			Log2.i("org.dmfs.dav.CalDav", "looking for calendars in " + uri);
			Iterator<DavResponse> responses = propfindChildren(uri, 1);

			// A failed PROPFIND yields null, and nothing is added for this principal.
			if (responses == null)
			{
				return;
			}
			while (responses.hasNext())
			{
				final DavResponse response = responses.next();
				ResourceType resourceType = (ResourceType) response.getProperty("resourcetype");

				if (resourceType == null)
				{
					// ignore the entry if resourcetypes are missing
					continue;
				}
				Log2.i("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));
				if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection")) && resourceType.hasType("urn:ietf:params:xml:ns:caldav:calendar"))
				{

					// found calendar
					try
					{
						CalDavCalendarResource calendarResource = new CalDavCalendarResource(response, principal);
						String resid = calendarResource.getResourceId();
						// A calendar reachable under several paths is added only once. A non-empty
						// resource-id that is already in resourceIds is skipped, so resourceIds
						// must be created before scanning, as findCalendars does.
						if (!TextUtils.isEmpty(resid))
						{
							if (resourceIds.contains(resid))
							{
								Log2.v("org.dmfs.dav.CalDav", "skipping duplicate resource " + calendarResource.getUri() + " with ressource-id " + resid);
								continue;
							}
							else
							{
								Log2.v("org.dmfs.dav.CalDav", "adding resource-id " + resid + " for " + calendarResource.getUri());
								resourceIds.add(resid);
							}
						}

						resources.add(calendarResource);
					}
					catch (IllegalArgumentException e)
					{
						Log2.e("org.dmfs.dav.CalDav", "could not load calendar resource at " + response.getHref().toString(), e);
					}
				}
				else if (context != null && (resourceType.hasType("DAV::collection") && resourceType.hasType("http://calendarserver.org/ns/:subscribed")))
				{
					// resource is a subscription
					try
					{
						resources.add(WebCalResource.fromResponse(context, response));
					}
					catch (IllegalArgumentException e)
					{
						Log2.e("org.dmfs.dav.CalDav", "could not load subscription resource at " + response.getHref().toString(), e);
					}
				}
				else if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection")) && !resourceType.hasType("urn:ietf:params:xml:ns:carddav:addressbook")
					&& !resourceType.hasType("http://calendarserver.org/ns/:calendar-proxy-write") && !resourceType.hasType("http://calendarserver.org/ns/:calendar-proxy-read")
					&& !resourceType.hasType("http://calendarserver.org/ns/:notification") && !resourceType.hasType("urn:ietf:params:xml:ns:caldav:schedule-inbox")
					&& !resourceType.hasType("http://yahoo.com/ns/:mountpoint")
					&& !(response.getHref().getPath().equals(collectionPath) || response.getHref().getPath().equals(collectionPath.substring(0, collectionPath.length() - 1))))
				{
					Log2.i("org.dmfs.dav.CalDav", "non-calendar collection found at " + response.getHref().toString());
					try
					// scan other collections too
					{
						// The child keeps the parent's PrincipalUrls, so calendars found there
						// belong to the same principal.
						scanCalendars(new Principal()
						{
							@Override
							public URI getUri()
							{
								return response.getHref();
							}

							@Override
							public PrincipalUrls getPrincipalUrls()
							{
								return principal.getPrincipalUrls();
							}
						}, resources, depth - 1);
					}
					catch (Exception e)
					{
						// scanCalendars throws it without declaring it
						if (!(e instanceof DavWrappedException))
						{
							throw e;
						}
						Log2.i("org.dmfs.dav.CalDav", "got authorization error during scan of " + response.getHref().toString() + " - ignoring ...");
					}
					catch (OutOfMemoryError e)
					{
						Log2.i("org.dmfs.dav.CalDav", "ran out of memory during scan of " + response.getHref().toString() + " - ignoring ...");
					}
				}
			}
		}
	}

	/**
	 * Collect principals found by propfind into the provided set.
	 * 
	 * @param principals
	 *            A set to collect the found principals.
	 * @param response
	 *            A {@link DavResponse} which might contain a principal of the user for which the current propfind request was run.
	 */
	private final static boolean collectResource(Set principals, DavResponse response)
	{
		// Every response is turned into a principal. Returning true keeps the remaining responses
		// coming.
		principals.add(new CalDavPrincipal(response));
		return true;
	}

	/**
	 * Runs a sync-collection -report on the current uri to retrieve event uris.
	 * 
	 * @throws DavParseException
	 * @throws HttpStatusException
	 */
	private void syncCollection(String token, final String ts) throws DavParseException, HttpStatusException
	{
		updatedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		moreToCome = false;
		SyncCollectionReport request = new SyncCollectionReport(baseUri);
		request.setDepth(1);
		request.setLimit(resultLimit);
		request.setSyncToken(token);

		request.addProperty(DavProperty.createDefault("getetag"));
		request.addProperty(DavProperty.createDefault("getcontenttype"));

		request.setResultHandler(new ResponseCallback()
		{

			@Override
			public boolean gotResponse(DavResponse response)
			{
				// The report also returns the collection itself, which is never an item.
				if (baseUri.equals(response.getHref()))
				{
					// ignore the collection uri
					Log2.v("org.dmfs.dav.CalDav", "ignoring collection uri");
					return true;
				}
				String href = response.getHref().toString();

				DavProperty etagProp = response.getProperty("getetag");
				// A 507 entry marks a truncated result. It is not recorded as an item; it only
				// sets the flag read through isMoreToCome().
				if (response.getStatus() == 507)
				{
					Log2.i("org.dmfs.dav.CalDav", "more to come");
					// jump out
					moreToCome = true;
					return true;
				}
				else if (response.getStatus() == 404 || (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0)))
				{
					// Removed items are also dropped from the cache, so they are not skipped if
					// they show up again later.
					if (response.getStatus() == 404)
					{
						Log2.i("org.dmfs.dav.CalDav", "removed item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus());
						removedUrls.add(href);
						if (cache != null && cache.hasUri(href))
						{
							cache.removeUri(href);
						}
					}
					else
					{
						// Entries with status 201 or 0 always go to updatedUrls.
						if (response.getStatus() == 201 || response.getStatus() == 0)
						{
							if (cache != null && cache.hasUri(href))
							{
								// ignore cached items
								response.reset();
								return true;
							}
							String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());
							DavProperty contenttypeprop = response.getProperty("getcontenttype");
							// The content type is only checked when getcontenttype is readable;
							// items without one, or with an unparsable value, are kept. Items that
							// are not text/calendar, or whose component parameter differs from ts
							// (ignoring case), are skipped without storing an etag.
							if (contenttypeprop != null && (contenttypeprop instanceof TextProperty) && contenttypeprop.getStatus() == 200)
							{
								String contenttype = ((TextProperty) contenttypeprop).getValue();
								try
								{
									ContentType ct = new ContentType(contenttype);
									if (!"text/calendar".equalsIgnoreCase(ct.mimeType))
									{
										Log2.w("org.dmfs.dav.CalDav", "ignoring resource " + href.substring(href.lastIndexOf('/') + 1) + " with invalid content type "
											+ ct.mimeType);
										return true;
									}
									ContentType.Parameter componentP = ct.getParameter("component");
									if (componentP != null && ts != null)
									{
										if (!ts.equalsIgnoreCase(componentP.value))
										{
											Log2.w("org.dmfs.dav.CalDav",
												"ignoring resource " + href.substring(href.lastIndexOf('/') + 1) + " with wrong component type " + componentP.value);
											return true;
										}
									}
								}
								catch (IllegalArgumentException e)
								{
									Log2.w("org.dmfs.dav.CalDav", "could not parse content-type: " + contenttype);
								}
							}
							etags.put(href, etag);
							if (!TextUtils.isEmpty(token))
							{
								Log2.i("org.dmfs.dav.CalDav", "new item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
							}
							updatedUrls.add(href);
						}

						else if (response.getStatus() == 200)
						{
							if (cache != null && cache.hasUri(href))
							// ignore cached items
							{
								response.reset();
								return true;
							}
							String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());
							DavProperty contenttypeprop = response.getProperty("getcontenttype");
							if (contenttypeprop != null && (contenttypeprop instanceof TextProperty) && contenttypeprop.getStatus() == 200)
							{
								String contenttype = ((TextProperty) contenttypeprop).getValue();
								try
								{
									ContentType ct = new ContentType(contenttype);
									if (!"text/calendar".equalsIgnoreCase(ct.mimeType))
									{
										Log2.w("org.dmfs.dav.CalDav", "ignoring resource " + href.substring(href.lastIndexOf('/') + 1) + " with invalid content type "
											+ ct.mimeType);
										return true;
									}
									ContentType.Parameter componentP = ct.getParameter("component");
									if (componentP != null && ts != null)
									{
										if (!ts.equalsIgnoreCase(componentP.value))
										{
											Log2.w("org.dmfs.dav.CalDav",
												"ignoring resource " + href.substring(href.lastIndexOf('/') + 1) + " with wrong component type " + componentP.value);
											return true;
										}
									}
								}
								catch (IllegalArgumentException e)
								{
									Log2.w("org.dmfs.dav.CalDav", "could not parse content-type: " + contenttype);
								}
							}
							etags.put(href, etag);
							// With a non-empty token, a 200 means an existing item changed. On an
							// initial sync (empty token), every item is reported as updated
							// instead.
							if (!TextUtils.isEmpty(token))
							{
								Log2.i("org.dmfs.dav.CalDav", "changed item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
								changedUrls.add(href);
							}
							else
							{
								updatedUrls.add(href);
							}
						}
					}
				}
				else
				{
					// neither removed nor with a valid etag
					return true;
				}

				response.reset();
				return true;
			}
		});

		if (execute(request))
		{
			Log2.i("org.dmfs.dav.CalDav", "sync-token: " + request.getSyncToken());
			// The new sync token replaces serverUrl only when the report succeeded; on failure the
			// exception below is thrown instead.
			serverUrl = request.getSyncToken();
		}
		else if (request.getStatusCode() == 404)
		{
			throw new DavParseException("sync-collection on '" + baseUri + "' failed with 404 Not Found " + request.getBody());
		}
		else
		{
			throw new HttpStatusException(request.getStatusCode(), "sync-collection", request.getBody());
		}
	}

	private void propfindItems(final String ts) throws DavParseException, HttpStatusException
	{
		Log2.d("org.dmfs.dav.CalDav", "using propfind request!");

		updatedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		PropFindMethod request = new PropFindMethod(baseUri);
		request.setDepth(1);

		request.addProperty(DavProperty.createDefault("getetag"));
		request.addProperty(DavProperty.createDefault("getcontenttype"));

		final String basePath = baseUri.getPath();

		request.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				DavProperty etagProp = response.getProperty("getetag");
				if (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0) && !basePath.equals(response.getHref().getPath()))
				{
					if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 0)
					{
						String href = response.getHref().toString();
						if (cache != null && cache.hasUri(href))
						{
							// ignore cached items
							response.reset();
							return true;
						}
						String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());

						String name = href.substring(href.lastIndexOf('/') + 1);
						DavProperty contenttypeprop = response.getProperty("getcontenttype");
						if (contenttypeprop != null && (contenttypeprop instanceof TextProperty) && contenttypeprop.getStatus() == 200)
						{
							String contenttype = ((TextProperty) contenttypeprop).getValue();
							try
							{
								ContentType ct = new ContentType(contenttype);
								if (!"text/calendar".equalsIgnoreCase(ct.mimeType))
								{
									Log2.w("org.dmfs.dav.CalDav", "ignoring resource " + name + " with invalid content type " + ct.mimeType);
									return true;
								}
								ContentType.Parameter componentP = ct.getParameter("component");
								if (componentP != null && ts != null)
								{
									if (!ts.equalsIgnoreCase(componentP.value))
									{
										Log2.w("org.dmfs.dav.CalDav", "ignoring resource " + name + " with wrong component type " + componentP.value);
										return true;
									}
								}
							}
							catch (IllegalArgumentException e)
							{
								Log2.w("org.dmfs.dav.CalDav", "could not parse content-type: " + contenttype);
							}
						}

						Log2.i("org.dmfs.dav.CalDav", "item: " + name + " " + response.getStatus() + " " + etag);

						etags.put(href, etag);
						updatedUrls.add(href);
					}
					response.reset();
				}
				return true;
			}

		});
		if (!execute(request))
		{
			if (request.getStatusCode() == 404)
			{
				throw new DavParseException("propfind on '" + baseUri + "' failed with 404 Not Found " + request.getResponseBody());
			}
			else
			{
				throw new HttpStatusException(request.getStatusCode(), "propfind", request.getResponseBody());
			}
		}
	}

	/**
	 * Returns a provider for the calendar home sets found at the given uri.
	 */
	private Provider childrenSupplier(String uri)
	{
		CalDavClient client = this;
		return () -> client.listChildren(uri);
	}

	/**
	 * Returns the calendar home sets found at the given uri.
	 */
	private Iterable listChildren(String uri)
	{
		return getCalendars(uri, 1);
	}

	/**
	 * Returns a {@link Iterable} of {@link Principal} for each of the paths in <code>paths</code>.
	 * 
	 * @param paths
	 *            An {@link Iterable} providing principal URLs or well-known paths.
	 */
	public Iterable<Principal> resourcesFor(Iterable<String> paths)
	{
		CalDavClient client = this;
		// look up the home sets of every path, skip paths that fail and map the home sets to principals
		return new Flatten<>(new Transform(principalUrls -> resourcesOf((PrincipalUrls) principalUrls), new Flatten<>(new Transform(
			provider -> fallbackIterable((Provider) provider), new Transform<>(path -> client.childrenSupplier(path), paths)))));
	}

	public String getHeader(String header)
	{
		if (capabilities == null)
		{
			return null;
		}
		// Returns the first value only, from the last OPTIONS response. Returns null if OPTIONS
		// hasn't run or the header is absent.
		List<Header> headers = capabilities.getResponseHeaders(header);
		if (headers == null || headers.size() == 0)
		{
			return null;
		}
		return headers.get(0).getValue();
	}

	/**
	 * Update an existing event.
	 * 
	 * @param holder
	 *            The holder of the resource that contains the event.
	 * @param href
	 *            The relative URI of the event.
	 * @param etag
	 *            The etag of the current version of the event.
	 * @param calendar
	 *            The event data.
	 * @return the new etag
	 */
	public String updateEvent(CalendarResourceHolder holder, String href, String etag, VCalendar calendar)
	{
		return putCalendar(holder, href, etag, calendar, false);
	}

	/**
	 * Queries the given uri for principals and the principals of their proxies.
	 * 
	 * @param uri
	 *            The href to start with, relative to current host.
	 * @param depth
	 *            The number of proxy levels to follow.
	 * @return Set of the principals found.
	 */
	public Set<PrincipalUrls> getCalendars(String uri, int depth)
	{

		// A trailing slash is appended, e.g. "cal" becomes "cal/", so the collection form of the
		// path is queried.
		if (!uri.endsWith("/"))
		{
			uri += "/";
		}
		PropFindMethod request = new PropFindMethod(baseUri.resolve(uri));
		Log2.i("org.dmfs.dav.CalDav", "get calendars " + uri);

		request.setDepth(0);
		request.addProperty((CalendarHomeSet) DavProperty.create(CalendarHomeSet.descriptor(), "urn:ietf:params:xml:ns:caldav"));

		// the proxy properties are only requested while depth is above 0.
		if (depth > 0)
		{
			request.addProperty((CalendarProxyReadFor) DavProperty.create(CalendarProxyReadFor.descriptor(), "http://calendarserver.org/ns/"));
			request.addProperty((CalendarProxyWriteFor) DavProperty.create(CalendarProxyWriteFor.descriptor(), "http://calendarserver.org/ns/"));
		}
		request.addProperty((CalendarUserAddressSet) DavProperty.create(CalendarUserAddressSet.descriptor(), "urn:ietf:params:xml:ns:caldav"));

		final Set<PrincipalUrls> result = new HashSet<PrincipalUrls>();

		request.setResultHandler(new ResponseCallback()
		{

			@Override
			public boolean gotResponse(DavResponse response)
			{
				return collectResource(result, response);
			}
		});

		if (execute(request))
		{
			for (PrincipalUrls i : new ArrayList<PrincipalUrls>(result))
			{
				// Read and write proxy principals are queried too, each one level shallower, and
				// their results are merged into the same set.
				for (URI proxy : new Iterate<URI>(new Flatten<>(i.getProxyWriteUris(), i.getProxyReadUris()), new UriCollector<URI>()))
				{
					result.addAll(getCalendars(proxy.toString(), depth - 1));
				}
			}
		}

		return result;
	}

	/**
	 * Creates a new event.
	 * 
	 * @param holder
	 *            The holder of the resource to add the event to.
	 * @param href
	 *            The relative URI of the new event.
	 * @param calendar
	 *            The event data.
	 * @return An UploadResult containing href and etag of the new entry.
	 */
	public UploadResult createEvent(CalendarResourceHolder holder, String href, VCalendar calendar) throws IOException
	{
		AbstractCalendarResource resource = holder.getResource();
		if (resource instanceof CalDavCalendarResource)
		{
			CalDavCalendarResource caldavResource = (CalDavCalendarResource) resource;
			// Resources that advertise add-member get a POST. If it fails, the event is created by
			// a PUT at href instead.
			if (caldavResource.getAddMemberUrl() != null)
			{
				Log2.v("org.dmfs.dav.CalDav", "using add-member on '" + caldavResource.getAddMemberUrl() + "' to create event");
				UploadResult result = addMember(caldavResource, calendar);
				if (result != null)
				{
					// if we return at this point we didn't get an error, even if the response has no ETag
					return result;
				}
				else
				{
					// if the POST failed fall back to PUT
					Log2.e("org.dmfs.dav.CalDav", "add-member POST failed, falling back to PUT");
				}
			}
		}
		Log2.v("org.dmfs.dav.CalDav", "using PUT to create event");
		UploadResult result = new UploadResult();
		// After a PUT the caller's href is kept; etag is null when the upload failed.
		result.href = href;
		result.etag = putCalendar(holder, href, null, calendar, true);

		return result;
	}

	/**
	 * Sync calendar contents with the server.
	 * 
	 * @param token
	 *            The sync token to continue the sync operation. If null the operation does a full sync.
	 * @param isTasks
	 *            Whether to sync tasks ("VTODO") instead of events ("VEVENT").
	 * @param usePropfind
	 *            Use propfind instead of REPORT requests.
	 * @throws IOException
	 * @throws DavParseException
	 * @throws SyncException
	 */
	public void sync(String token, boolean isTasks, boolean usePropfind) throws IOException, DavParseException, SyncException
	{
		int retryCount = 5;

		// filterComponent uses componentClass, which stays null until the first sync.
		componentClass = isTasks ? VTodo.class : VEvent.class;
		do
		{
			try
			{
				if (token != null)
				{
					Log2.i("org.dmfs.dav.CalDav", "using sync-collection");
					syncCollection(token, isTasks ? "VTODO" : "VEVENT");
					// An empty token runs sync-collection as a full sync, so only a non-empty
					// token counts as incremental.
					incremental = !TextUtils.isEmpty(token);
					calendarQuery = false;

				}
				else if (!usePropfind)
				{
					incremental = false;
					calendarQuery = true;

					Log2.i("org.dmfs.dav.CalDav", "using calendar-query");

					final FilterElement filter = new FilterElement();
					if (isTasks)
					{
						filter.addFilter(new CompFilter("VCALENDAR").withComponent(new CompFilter("VTODO")));
					}
					else
					{
						CompFilter vevent = new CompFilter("VEVENT");

						if (rangeStart != null && rangeEnd != null)
						{
							vevent.withTimeRange(new TimeRange(rangeStart, rangeEnd));
						}
						else
						{
							// Without both range bounds the event query has no time filter, so
							// calendarQuery stays false and a 500 is then not retried with
							// PROPFIND.
							calendarQuery = false;
						}
						filter.addFilter(new CompFilter("VCALENDAR").withComponent(vevent));
					}
					runCalendarQuery(filter);
				}
				else
				{
					incremental = false;
					calendarQuery = false;
					propfindItems(isTasks ? "VTODO" : "VEVENT");
				}
				break;
			}
			catch (HttpStatusException e)
			{
				// A rejected sync token is dropped by setting it to "", not null. The retry then
				// still uses sync-collection, now from scratch and with incremental false.
				if (!TextUtils.isEmpty(token)
					&& (e.statusCode == 403 // 403 Forbidden
					|| e.statusCode == 410 // 410 Gone
					|| e.statusCode == 412 || e.statusCode == 400))
				{
					Log2.i("org.dmfs.dav.CalDav", "sync-collection error, retrying with full sync");
					--retryCount;
					token = "";
				}
				else if (resultLimit > 0 && (e.statusCode == 507 || e.statusCode == 403))
				{
					Log2.i("org.dmfs.dav.CalDav", "insufficient storage error, retrying without limit");
					resultLimit = 0;
					--retryCount;
				}
				// retry a failing calendar-query with a PROPFIND
				else if (e.statusCode == 500 && calendarQuery && --retryCount > 0)
				{
					Log2.d("org.dmfs.dav.CalDav", "Server error when doing a calendar query. Is this an ownCloud Server? Retrying WebDAV method");
					usePropfind = true;
				}
				// retry on other server errors
				else if (e.statusCode >= 500 && --retryCount > 0)
				{
					Log2.d("org.dmfs.dav.CalDav", "Server error - retrying up to " + retryCount + " times");
				}
				else
				{
					throw e;
				}
			}
		} while (true);
	}

	/**
	 * Batch-fetch calendars from the server.
	 * 
	 * @param hrefs
	 *            The relative URIs of the calendars to fetch.
	 */
	public void multiget(List<String> hrefs)
	{
		if (hrefs == null || hrefs.size() == 0)
		{
			return;
		}
		Log2.i("org.dmfs.dav.CalDav", "multiget called");
		// Earlier prefetched calendars are dropped here, so fetchCalendar serves only the latest
		// batch. A null or empty list returns before this and leaves them in place.
		prefetchedCalendars.clear();
		CalendarMultigetReport request = new CalendarMultigetReport(baseUri);
		request.addProperty(DavProperty.createDefault("getetag"));
		request.addProperty(DavProperty.create("calendar-data", "urn:ietf:params:xml:ns:caldav"));
		request.addHrefs(hrefs);
		request.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				ByteArrayInputStream calendarstream = null;

				try
				{
					final TextProperty calprop = (TextProperty) response.getProperty("calendar-data", "urn:ietf:params:xml:ns:caldav");
					TextProperty etagProp = (TextProperty) response.getProperty("getetag");
					// Entries without an etag or calendar data, with a failed etag status, or
					// whose href ends in "/" are left out; fetchCalendar then fetches them with a
					// GET.
					if (etagProp == null || calprop == null || calprop.isEmpty() || !(etagProp.getStatus() == 200 || etagProp.getStatus() == 0))
					{
						// skip empty entities and entities with wrong status codes
						return true;
					}
					else if (response.getHref().toString().endsWith("/"))
					{
						// skip collections
						return true;
					}
					calendarstream = new ByteArrayInputStream(calprop.getValue().getBytes());

					// The parser is created once on first use and then reused with new streams,
					// both here and in fetchCalendar.
					if (parser == null)
					{
						parser = new EntityDefinition(calendarstream, "UTF-8", 31);
					}
					else
					{
						parser.setStream(calendarstream);
					}
					VCalendar calendar = null;
					try
					{
						calendar = (VCalendar) ComponentRegistry.parse(parser, 95);
					}
					catch (InstantiationException e)
					{
						e.printStackTrace();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					// A parse failure leaves the href out of prefetchedCalendars instead of
					// aborting the report.
					if (calendar != null)
					{
						String etag = etagProp.getValue();
						if (!TextUtils.isEmpty(etag))
						{
							calendar.setEtag(CertificateCodec.unquote(etag));
						}
						prefetchedCalendars.put(response.getHref().toString(), calendar);
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				response.reset();
				return true;
			}
		});
		// Errors are logged and swallowed. Anything not prefetched is later loaded by
		// fetchCalendar with a GET.
		try
		{
			if (!execute(request))
			{
				Log2.i("org.dmfs.dav.CalDav", "multiget failed with code " + request.getStatusCode());
				// Only for one fixed host is a 5xx failure retried, at most twice more.
				if (request.getStatusCode() >= 500 && (baseUri.getHost().contains("yahoo.com")))
				{
					Log2.i("org.dmfs.dav.CalDav", "retrying");
					execute(request);
					if (request.getStatusCode() >= 500)
					{
						Log2.i("org.dmfs.dav.CalDav", "retrying");
						execute(request);
					}
				}
			}
		}
		catch (Exception e)
		{
			// execute throws these without declaring them
			if (!(e instanceof IOException || e instanceof DavWrappedException || e instanceof DavException))
			{
				throw e;
			}
			e.printStackTrace();
		}
	}

	/**
	 * Sets the AccountResourceStore that should be used to fetch cached resources.
	 * 
	 * @param cache
	 *            The AccountResourceStore or null if caching should be disabled.
	 */
	public void configureClient(AccountResourceStore cache)
	{
		this.cache = cache;
	}

	/**
	 * Sets the result of an OPTIONS request to the server to avoid unnecessary requests.
	 * 
	 * @param capabilities
	 *            The result of the OPTIONS request.
	 */
	public void setCapabilities(OptionsMethod capabilities)
	{
		this.capabilities = capabilities;
	}

	/**
	 * Change Resource properties.
	 * 
	 * @param changes
	 *            The properties to remove and update.
	 */
	@SneakyThrows
	public void patchProperties(PropertyChanges changes)
	{
		// @SneakyThrows lets checked exceptions such as DavParseException and
		// ClientProtocolException leave this method undeclared.
		final PropPatchRequest request = new PropPatchRequest(executor2);

		// collect removals
		if (changes.getRemovals() != null)
		{
			for (Encoding p : changes.getRemovals())
			{
				request.addProperty(p);
			}
		}
		// collect updates
		if (changes.getUpdates() != null)
		{
			for (Map.Entry e : changes.getUpdates().entrySet())
			{
				request.addProperty((Encoding) e.getKey(), e.getValue());
			}
		}

		RequestSender sender = new RequestSender(httpClient);

		// Only ServerErrorException is retried. Starting at 3, the request is sent at most four
		// times before HttpStatusException is thrown; every other error ends the method at once.
		int retries = 3;
		do
		{
			MultiStatusResponse multistatus = null;
			try
			{
				// The sender is writable only when the client isn't read-only.
				sender.setWritable(!readOnly);
				multistatus = sender.send(baseUri, new BufferedEntity(request, 65536), ResponseParsers.defaultParser());
				if (!multistatus.hasMultiStatus())
				{
					// no responses!
					throw new ClientProtocolException("no reponses in server response");
				}
				// successfully read the responses.
				return;
			}
			catch (ConnectionException e)
			{
				throw new ClientProtocolException("error during PROPPATCH", e);
			}
			catch (RequestException e)
			{
				throw new ClientProtocolException("error during PROPPATCH", e);
			}
			catch (NotFoundException e)
			{
				throw new DavParseException("calendar at " + baseUri + " not found");
			}
			catch (UnauthorizedException e)
			{
				throw new DavWrappedException("authorization failed", e);
			}
			catch (ServerErrorException e)
			{
				if (retries-- == 0)
				{
					throw new HttpStatusException(e.getStatusCode(), "unexpected error", e.getMessage());
				}
			}
			finally
			{
				// The multistatus is closed on every exit, including the normal return and the
				// ClientProtocolException thrown above.
				if (multistatus != null)
				{
					multistatus.close();
				}
			}
		}
		while (true);
	}

	public void filterComponent(VCalendar calendar, String url)
	{
		Set<? extends Component> components = calendar.getComponents(componentClass);

		// A calendar without components of the synced type, such as a VTODO-only item during an
		// event sync, is added to the cache so later syncs skip its URL. Nothing is cached before
		// sync() has set componentClass.
		if ((components == null || components.size() == 0))
		{
			if (cache != null && componentClass != null)
			{
				cache.addUri(url);
				Log2.v("org.dmfs.dav.CalDav", "ignoring item with wrong component: " + url.substring(url.lastIndexOf('/') + 1));
			}
		}
	}

	/**
	 * Sends the push registration of this device with every request.
	 * 
	 * @param registration
	 *            The {@link WasWokenUp} header of the registration.
	 */
	public void setPushRegistration(WasWokenUp registration)
	{
		addRequestInterceptor(registration);
	}

	public void setDavPush(boolean davPush)
	{
		this.davPush = davPush;
	}

	public boolean throttleRequests() throws IOException
	{
		// retrieve capabilities
		capabilities = new OptionsMethod(baseUri);
		boolean success = execute(capabilities);
		// When isDavPath() is true, OPTIONS is sent again to the parent folder, but only if the
		// path has at least two slashes. For example, "/dav/cal/" is probed again as "/dav/",
		// while "/cal" is not.
		if (success && capabilities.isDavPath())
		{
			Log2.v("org.dmfs.dav.CalDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");
			// this could be a zimbra server with the "shared resources bug"
			// try a second guess with the parent folder, that's sufficient for OPTIONS
			String path = baseUri.getRawPath();
			if (path != null && path.indexOf("/") != path.lastIndexOf("/"))
			{
				URI appUri = baseUri.resolve("..");

				capabilities = new OptionsMethod(appUri);
				success = execute(capabilities);
				if (success)
				{
					Log2.v("org.dmfs.dav.CalDav", "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}
		// OPTIONS must succeed, and either calendar or calendar-access must be advertised with
		// PROPFIND allowed, or a fixed host and path pattern must allow PROPFIND and REPORT with
		// DAV level 1. One other fixed host is accepted even when OPTIONS failed.
		return success
			&& ((capabilities.hasDavFeature("calendar") || capabilities.hasDavFeature("calendar-access")) && capabilities.isMethodAllowed("PROPFIND") || (capabilities
				.isMethodAllowed("PROPFIND") && capabilities.isMethodAllowed("REPORT") && capabilities.hasDavFeature("1") && baseUri.getHost().equals("sync.memotoo.com") && baseUri
				.getPath().contains("/calDAV/calendar/"))) || baseUri.getHost().equals("msync.daum.net");

	}

	public VCalendar fetchCalendar(final String url) throws IOException
	{
		// A prefetched calendar is returned once and then removed, so a second call for the same
		// url performs a GET.
		if (prefetchedCalendars.containsKey(url))
		{
			VCalendar calendar = prefetchedCalendars.get(url);
			prefetchedCalendars.remove(url);
			filterComponent(calendar, url);

			return calendar;
		}

		Log2.i("org.dmfs.dav.CalDav", "receiving calendar from url: " + url);
		GetMethod request = new GetMethod(baseUri.resolve(url));

		VCalendar calendar = null;

		boolean success = execute(request);
		request.getStatusCode();
		if (success)
		{
			try
			{
				if (parser == null)
				{
					parser = new EntityDefinition(request.getContent(), "UTF-8", 29);
				}
				else
				{
					parser.setStream(request.getContent());
				}
				calendar = (VCalendar) ComponentRegistry.parse(parser, 93);
				if (calendar != null)
				{
					calendar.setEtag(CertificateCodec.unquote(request.getEtag()));
					// The response body is consumed on success and on failure alike, so the
					// connection is not left holding unread content.
					request.getEntity().consumeContent();

					filterComponent(calendar, url);
					return calendar;
				}
			}
			catch (Exception e)
			{
				Log2.i("org.dmfs.dav.CalDav", " " + e.getMessage());
				e.printStackTrace();
			}
		}
		if (request.getEntity() != null)
		{
			request.getEntity().consumeContent();
		}

		return null;
	}

	public Iterator<DavResponse> propfindChildren(String uri, int depth)
	{

		if (!uri.endsWith("/"))
		{
			uri += "/";
		}
		PropFindMethod req = new PropFindMethod(baseUri.resolve(uri));

		req.setDepth(depth);

		// get display_name and calendar colour

		req.addProperty((ResourceType) DavProperty.create(ResourceType.elementName(), "DAV:"));
		req.addProperty((TextProperty) DavProperty.createDefault("displayname"));
		req.addProperty(DavProperty.create("calendar-color", "http://apple.com/ns/ical/"));
		req.addProperty(DavProperty.create("refreshrate", "http://apple.com/ns/ical/"));

		req.addProperty(DavProperty.createDefault(CurrentUserPrivilegeSet.elementName()));
		req.addProperty(DavProperty.createDefault("getetag"));
		req.addProperty(DavProperty.createDefault("resource-id"));
		req.addProperty(DavProperty.createDefault("push-topic"));
		req.addProperty(new HrefListProperty("source", "http://calendarserver.org/ns/"));

		req.addProperty(DavProperty.create(SupportedCalendarComponentSet.getElementName(), "urn:ietf:params:xml:ns:caldav"));
		req.addProperty(new MountpointTargetUrl());

		if (execute(req))
		{

			// Returns null when the PROPFIND fails, so callers must check for it.
			return req.getResponses();
		}
		else
		{
			return null;
		}
	}

	public List<AbstractCalendarResource> findCalendars(String using)
	{
		List<String> wellKnownPaths = new ArrayList<String>(Arrays.asList(wellKnownPaths2));
		if (!TextUtils.isEmpty(using))
		{
			// Candidate paths are tried in list order, and both derived prefixes are inserted at
			// index 1. For "/remote.php/caldav/calendars/u/" the order becomes: that path,
			// "/remote.php/", "/remote.php/caldav/", then the built-in paths.
			wellKnownPaths.add(0, (using.endsWith("/") ? using : using + "/"));

			if (!using.endsWith("caldav/") && using.contains("caldav/"))
			{
				wellKnownPaths.add(1, using.substring(0, using.indexOf("caldav/") + "caldav/".length()));
			}

			if (!using.endsWith("caldav.php/") && using.contains("caldav.php/"))
			{
				wellKnownPaths.add(1, using.substring(0, using.indexOf("caldav.php/") + "caldav.php/".length()));
			}
			else if (!using.endsWith(".php/") && using.contains(".php/"))
			{
				wellKnownPaths.add(1, using.substring(0, using.indexOf(".php/") + ".php/".length()));
			}
		}
		// A fresh set per discovery run, shared by all principals of this run.
		resourceIds = new HashSet<String>();
		Set<String> principals = findPrincipals(wellKnownPaths);
		// Principal URLs are preferred. Only when none were found are the candidate paths
		// themselves asked for home sets.
		Iterable<Principal> homeSets = resourcesFor(principals.isEmpty() ? wellKnownPaths : principals);
		if (homeSets != null)
		{
			List<AbstractCalendarResource> result = new ArrayList<AbstractCalendarResource>();

			for (Principal p : homeSets)
			{
				scanCalendars(p, result, 1);
			}

			// If no found calendar lies under the given path, that path is probed directly with a
			// depth-0 PROPFIND, in case it is a calendar collection itself.
			boolean notfound = true;
			for (AbstractCalendarResource r : result)
			{
				notfound &= !r.getUri().getEncodedPath().startsWith(using);
				if (!notfound)
				{
					break;
				}
			}
			if (notfound)
			{
				Log2.i("org.dmfs.dav.CalDav", "additionally looking for calendar in " + using);
				Iterator<DavResponse> responses = null;
				try
				{
					// Any failure of this extra probe is ignored, and the calendars found so far
					// are still returned.
					responses = propfindChildren(using, 0);
				}
				catch (Exception e)
				{

				}
				if (responses != null)
				{
					while (responses.hasNext())
					{
						final DavResponse response = responses.next();
						ResourceType resourceType = (ResourceType) response.getProperty("resourcetype");

						if (resourceType == null)
						{
							// ignore the entry if resourcetypes are missing
							continue;
						}
						Log2.i("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));
						if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection")) && resourceType.hasType("urn:ietf:params:xml:ns:caldav:calendar"))
						{

							// found calendar
							try
							{
								CalDavCalendarResource calendarResource = new CalDavCalendarResource(response, null);
								String resid = calendarResource.getResourceId();
								if (!TextUtils.isEmpty(resid))
								{
									if (resourceIds.contains(resid))
									{
										Log2.v("org.dmfs.dav.CalDav", "skipping duplicate resource " + calendarResource.getUri() + " with ressource-id " + resid);
										continue;
									}
									else
									{
										Log2.v("org.dmfs.dav.CalDav", "adding resource-id " + resid + " for " + calendarResource.getUri());
										resourceIds.add(resid);
									}
								}
								// Entries found here have no principal. contains() relies on
								// CalDavCalendarResource equality to avoid adding one twice.
								if (!result.contains(calendarResource))
								{
									result.add(calendarResource);
								}
							}
							catch (IllegalArgumentException e)
							{
								Log2.e("org.dmfs.dav.CalDav", "could not load calendar resource at " + response.getHref().toString(), e);
							}
						}
					}
				}
			}

			return result;
		}
		else
		{
			// nothing found
			return null;
		}
	}

	public OptionsMethod getCapabilities()
	{
		return capabilities;
	}

	public Set<String> getCollectionUrls()
	{
		return collectionUrls;
	}

	@SneakyThrows
	public void deleteItem(String entityQuery)
	{
		// Null or empty paths are ignored; a failed DELETE other than 404 throws.
		if (TextUtils.isEmpty(entityQuery))
		{
			return;
		}
		DeleteMethod method = new DeleteMethod(baseUri.resolve(entityQuery));
		if (!execute(method) && method.getStatusCode() != 404)
		{
			throw new IOException("Error " + method.getStatusCode() + " during delete of " + entityQuery);
		}
	}

	public boolean isMoreToCome()
	{
		return moreToCome;
	}

	public String getEtag(String href)
	{
		return etags.get(href);
	}

	@SneakyThrows
	public AbstractCalendarResource discoverCalendar() throws HttpStatusException
	{
		final PropFindRequest request = new PropFindRequest(executor2, Depth.zero);

		request.addProperties(SchedulingProperties.UserProperties.calendarUserAddress);
		request.addProperties(DavProperties.PropertyAliases.SUPPORTED_REPORT_SET);
		request.addProperties(AccountProperties.Aliases.calendarProperty);
		// For this host only the three base properties above are requested.
		boolean stripped = "msync.daum.net".equals(baseUri.getHost());
		if (!stripped)
		{
			request.addProperties(CalendarServerProperties.calendarServerProperty);
			request.addProperties(DavProperties.PropertyAliases.DISPLAY_NAME);
			request.addProperties(AccountProperties.Aliases.calendarColorProperty);
			request.addProperties(SyncProperties.SyncAliases.syncProperty);
			request.addProperties(WebCalSource.refreshRateProperty);
			request.addProperties(SharingProperties.Extras.sharingInvite);
			request.addProperties(WebCalSource.sourceProperty);
			if (davPush)
			{
				request.addProperties(PushProperties.ServerProperties.subscribeUrl, PushProperties.ServerProperties.supportedTransportSet,
					PushProperties.ServerProperties.topic);
			}
			request.addProperties(PrincipalProperties.Common.calendarHomeSet);
			request.addProperties(PrincipalProperties.Common.proxyGroup);
			request.addProperties(PrincipalProperties.Common.principalUrl);
		}
		else
		{
			Log2.v("org.dmfs.dav.CalDav", "daum.net workaround triggered");
		}

		final RequestSender sender = new RequestSender(httpClient);
		// Same retry rule as patchProperties: at most four sends on server errors.
		int retries = 3;

		do
		{
			try
			{
				MultiStatusResponse multiStatus = sender.send(baseUri, new BufferedEntity(request, 65536), ResponseParsers.defaultParser());
				if (!multiStatus.hasMultiStatus())
				{
					// no reponses!
					multiStatus.close();
					throw new ClientProtocolException("no reponses in server response");
				}
				else
				{
					org.dmfs.dav.elements.DavResponse result = multiStatus.readResponses(null);
					// reads what is left of the multistatus element and releases the connection
					multiStatus.close();

					return new CalDavCalendarResource(result, capabilities);
				}
			}
			catch (ConnectionException e)
			{
				throw new ClientProtocolException("error during PROPFIND", e);
			}
			catch (RequestException e)
			{
				throw new ClientProtocolException("error during PROPFIND", e);
			}
			catch (NotFoundException e)
			{
				throw new DavParseException("calendar at " + baseUri + " not found");
			}
			catch (UnauthorizedException e)
			{
				throw new DavWrappedException("authorization failed", e);
			}
			catch (ServerErrorException e)
			{
				if (retries-- == 0)
				{
					throw new HttpStatusException(e.getStatusCode(), "unexpected error", e.getMessage());
				}
			}
		}
		while (true);
	}

	public String normalizeUrl(String newurl)
	{
		// Every character except letters, digits, "_", "." and "-" is removed, slashes and colons
		// included. For example, "my event/1.ics" becomes "myevent1.ics" before it is resolved
		// against baseUri.
		String normalizedAdded = invalidCharsPattern.matcher(newurl).replaceAll("");
		return baseUri.resolve(normalizedAdded).toString();
	}

	public Iterator<String> getRemovedUrls()
	{
		return removedUrls.iterator();
	}

	public Iterator<String> getUpdatedUrls()
	{
		return updatedUrls.iterator();
	}

	public Iterator<String> getChangedUrls()
	{
		return changedUrls.iterator();
	}

	public void reset()
	{
		updatedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();
		// Until the next sync, the client reports incremental and not calendar-query.
		incremental = true;
		calendarQuery = false;
	}

	public boolean isDummyEtagUsed()
	{
		return dummyEtagUsed;
	}

	public boolean isIncremental()
	{
		return incremental;
	}

	public boolean isCalendarQuery()
	{
		return calendarQuery;
	}

}
