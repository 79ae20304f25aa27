package org.dmfs.android.discovery.handlers;

import java.net.URI;
import java.util.Set;

import org.dmfs.android.k.b.n;
import org.dmfs.v.a.h;
import org.dmfs.v.a.j;

public class ServiceDescriptor
{

	public final static org.dmfs.v.a_2<ServiceDescriptor> SERVICE = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("service"), new n(
			ServiceDescriptor.class), ProviderDescriptor.TYPE_REGISTRY);

	/**
	 * Declared as a Set, so duplicate authorities collapse into one entry.
	 */
	public final static org.dmfs.v.a_2<Set<String>> AUTHORITIES = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("authorities"), new h(j.a), ProviderDescriptor.TYPE_REGISTRY);

	/**
	 * Read into a java.net.URI, not an android.net.Uri.
	 */
	@org.dmfs.v.a.a.a_2(b = "url")
	public URI uri;

}
