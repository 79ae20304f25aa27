/*
 * Collects the scheme-specific parts of a principal's mailto calendar user addresses, giving an
 * empty collection when no principal is present.
 */
package org.dmfs.dav.resources;

import java.net.URI;

import org.dmfs.values.OptionalValue;

/**
 * A List of mailto: addresses.
 */
public final class MailtoAddresses extends org.dmfs.n.c.DelegatingCollection<String>
{

	private static boolean isMailto(URI uri)
	{
		return "mailto".equalsIgnoreCase(uri.getScheme());
	}

	private static Iterable<URI> getAddresses(Principal principal)
	{
		return principal.getPrincipalUrls().getCalendarUserAddresses();
	}

	public MailtoAddresses(OptionalValue<Principal> principals)
	{
		// An absent principal yields an empty iterable, and the scheme check ignores case, so
		// MAILTO:x and mailto:x both give x.
		super(new org.dmfs.n.Collected<String>(new org.dmfs.functional.iterables.decorators.Transform<>(URI::getSchemeSpecificPart,
			new org.dmfs.iteration.decorators.FilteredIterable<>(
				new org.dmfs.optionals.decorators.fallback.ValueFallback<Principal, Iterable<URI>>(MailtoAddresses::getAddresses, principals).value(org.dmfs.iteration.Fallbacks.<URI> emptyIterable()), MailtoAddresses::isMailto))));
	}

}
