package org.dmfs.dav.resources;

import java.net.URI;

import org.dmfs.n.e_2;

/**
 * A List of mailto: addresses.
 */
public final class MailtoAddresses extends org.dmfs.n.c.a_2<String>
{

	private static boolean isMailto(URI uri)
	{
		return "mailto".equalsIgnoreCase(uri.getScheme());
	}

	private static Iterable<URI> getAddresses(Principal principal)
	{
		return principal.getPrincipalUrls().getCalendarUserAddresses();
	}

	public MailtoAddresses(e_2<Principal> principals)
	{
		super(new org.dmfs.n.b_2<String>(new org.dmfs.k.d.b.a_2<>(URI::getSchemeSpecificPart,
			new org.dmfs.i.a.g<>(MailtoAddresses::isMailto,
				new org.dmfs.k.g.a.a_2<Principal, Iterable<URI>>(MailtoAddresses::getAddresses, principals).a(org.dmfs.i.d.<URI> a())))));
	}

}
