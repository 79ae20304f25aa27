package org.dmfs.android.discovery.handlers;

import java.util.List;

import org.dmfs.android.k.b.n;
import org.dmfs.v.a.e;
import org.dmfs.v.a.i;

public class ProviderDescriptor
{

	/**
	 * Every element description in this class, HandlerDescriptor and ServiceDescriptor is created
	 * with this same instance. It must be initialized before any of them.
	 */
	public static final org.dmfs.v.c_2 TYPE_REGISTRY = new org.dmfs.v.c_2();

	public final static org.dmfs.v.a_2<ProviderDescriptor> PROVIDER = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("provider"), new n(
			ProviderDescriptor.class), TYPE_REGISTRY);

	public final static org.dmfs.v.a_2<List<ProviderDescriptor>> PROVIDERS = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("providers"), new e(
			PROVIDER), TYPE_REGISTRY);

	public final static org.dmfs.v.a_2<String> DOMAIN = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("domain"), new i(
			org.dmfs.v.b_2.a("name")), TYPE_REGISTRY);

	/**
	 * A list whose entries are read with the DOMAIN description above.
	 */
	public final static org.dmfs.v.a_2<List<String>> DOMAINS = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("domains"), new e(DOMAIN), TYPE_REGISTRY);

	public final static org.dmfs.v.a_2<List<ServiceDescriptor>> SERVICES = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("services"), new e(
			ServiceDescriptor.SERVICE), TYPE_REGISTRY);

	@org.dmfs.v.a.a.a_2(b = "name")
	public String providerName;

	@org.dmfs.v.a.a.b_2(b = "services")
	public List<ServiceDescriptor> serviceList;

}
