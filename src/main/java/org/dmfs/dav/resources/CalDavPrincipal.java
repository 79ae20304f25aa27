/*
 * Reads principal URLs out of one parsed DavResponse, whose href serves both as the principal URI
 * and as the base against which relative hrefs are resolved. Home sets and user addresses come
 * from CalDAV-namespace properties, and proxy targets come from calendarserver-namespace
 * properties. Each getter returns an empty iterable when its property is absent, and equality and
 * hashing depend only on the principal URI.
 */
package org.dmfs.dav.resources;

import java.net.URI;

import org.dmfs.dav.parsing.CalendarHomeSet;
import org.dmfs.dav.parsing.CalendarProxyReadFor;
import org.dmfs.dav.parsing.CalendarProxyWriteFor;
import org.dmfs.dav.parsing.CalendarUserAddressSet;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.n.CollectingProvider;

/**
 * A Principal.
 */
public final class CalDavPrincipal implements PrincipalUrls
{

	private static URI toUri(String href)
	{
		return URI.create(href);
	}

	private final DavResponse response;


	public CalDavPrincipal(DavResponse response)
	{
		this.response = response;
	}


	/**
	 * Resolves one calendar-proxy-write-for href against the principal URI after collapsing a
	 * doubled slash, so /caldav//users/x/ becomes /caldav/users/x/; replace changes every
	 * occurrence, not only the prefix. Any exception is logged and becomes null, which
	 * getProxyWriteUris filters out.
	 */
	private static URI resolveProxyWrite(URI baseUri, String href)
	{
		try
		{
			if (href.startsWith("/caldav//users/")){
				href = href.replace("/caldav//users/", "/caldav/users/");
			}
			org.dmfs.log.Log2.log("CalDAV", "found calendar-proxy-write-for: '" + href + "'");
			return baseUri.resolve(href);
		}
		catch (Exception e)
		{
			org.dmfs.log.Log2.log("CalDAV", "error during calendar-proxy-write-for scan");
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Works like resolveProxyWrite, but for calendar-proxy-read-for hrefs; a null result is
	 * dropped by getProxyReadUris.
	 */
	private static URI resolveProxyRead(URI baseUri, String href)
	{
		try
		{
			if (href.startsWith("/caldav//users/")){
				href = href.replace("/caldav//users/", "/caldav/users/");
			}
			org.dmfs.log.Log2.log("CalDAV", "found calendar-proxy-read-for: '" + href + "'");
			return baseUri.resolve(href);
		}
		catch (Exception e)
		{
			org.dmfs.log.Log2.log("CalDAV", "error during calendar-proxy-read-for scan");
			e.printStackTrace();
			return null;
		}
	}


	@Override
	public URI getUri()
	{
		return response.getHref();
	}


	@Override
	public Iterable<URI> getCalendarHomeSets()
	{
		final URI baseUri = response.getHref();
		CalendarHomeSet homeSet = (CalendarHomeSet) response.getProperty(CalendarHomeSet.descriptor(), "urn:ietf:params:xml:ns:caldav");

		// Each href is resolved against the principal URI, so a relative href keeps the server's
		// scheme and host.
		return (homeSet == null) ? org.dmfs.iteration.Fallbacks.<URI> emptyIterable() :
			new org.dmfs.functional.iterables.decorators.Transform<String, URI>(baseUri::resolve, homeSet.hrefs());
	}


	@Override
	public Iterable<URI> getProxyReadUris()
	{
		final URI baseUri = response.getHref();

		CalendarProxyReadFor proxyPr = (CalendarProxyReadFor) response.getProperty(CalendarProxyReadFor.descriptor(), "http://calendarserver.org/ns/");

		// Unlike the home-set path, hrefs that fail to resolve are skipped here instead of
		// throwing.
		return (proxyPr == null) ? org.dmfs.iteration.Fallbacks.<URI> emptyIterable() :
			new org.dmfs.iteration.decorators.FilteredIterable<URI, URI>(
				new org.dmfs.functional.iterables.decorators.Transform<String, URI>((String firstPart) -> { return resolveProxyRead(baseUri, firstPart); }, proxyPr.hrefs()),
				new org.dmfs.filtering.common.NonNullFilter<URI>());
	}


	@Override
	public Iterable<URI> getProxyWriteUris()
	{
		final URI baseUri = response.getHref();

		CalendarProxyWriteFor proxyPr = (CalendarProxyWriteFor) response.getProperty(CalendarProxyWriteFor.descriptor(), "http://calendarserver.org/ns/");

		return (proxyPr == null) ? org.dmfs.iteration.Fallbacks.<URI> emptyIterable() :
			new org.dmfs.iteration.decorators.FilteredIterable<URI, URI>(
				new org.dmfs.functional.iterables.decorators.Transform<String, URI>((String firstPart) -> { return resolveProxyWrite(baseUri, firstPart); }, proxyPr.hrefs()),
				new org.dmfs.filtering.common.NonNullFilter<URI>());
	}


	@Override
	public Iterable<URI> getCalendarUserAddresses()
	{
		CalendarUserAddressSet cua = (CalendarUserAddressSet) response.getProperty(CalendarUserAddressSet.descriptor(), "urn:ietf:params:xml:ns:caldav");
		// These hrefs are parsed on their own rather than resolved against the principal URI; if
		// collecting them throws, FallbackValue substitutes an empty iterable.
		return (cua == null) ? org.dmfs.iteration.Fallbacks.<URI> emptyIterable() :
			new org.dmfs.functional.iterables.decorators.Transform<String, URI>(CalDavPrincipal::toUri,
				(Iterable<String>) new FallbackValue<>(new CollectingProvider(cua.hrefs()), org.dmfs.iteration.Fallbacks.emptyIterable()).value());
	}


	@Override
	public boolean equals(Object obj)
	{
		// Any PrincipalUrls with an equal URI counts as equal, not only another CalDavPrincipal;
		// hashCode uses the same URI to stay consistent with this.
		return obj instanceof PrincipalUrls && ((PrincipalUrls) obj).getUri().equals(getUri());
	}


	@Override
	public int hashCode()
	{
		return getUri().hashCode();
	}

}
