/*
 * Declares the XML encodings for provider lists, all registered in the shared TYPE_REGISTRY. A
 * "providers" element becomes a list of ProviderDescriptor objects, each with a name attribute and
 * a "services" child list. A "domains" element becomes a list of strings taken from each domain's
 * name attribute.
 */
package org.dmfs.android.discovery.handlers;

import java.util.List;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.v.a.ListObjectBuilder;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.v.a.AttributeObjectBuilder;

public class ProviderDescriptor
{

	/**
	 * HandlerDescriptor and ServiceDescriptor register their encodings into this same context.
	 */
	public static final XmlContext TYPE_REGISTRY = new XmlContext();

	public final static Encoding<ProviderDescriptor> PROVIDER = Encoding.register(
		QualifiedName.get("provider"), new ReflectionObjectBuilder(
			ProviderDescriptor.class), TYPE_REGISTRY);

	public final static Encoding<List<ProviderDescriptor>> PROVIDERS = Encoding.register(
		QualifiedName.get("providers"), new ListObjectBuilder(
			PROVIDER), TYPE_REGISTRY);

	public final static Encoding<String> DOMAIN = Encoding.register(
		QualifiedName.get("domain"), new AttributeObjectBuilder(
			QualifiedName.get("name")), TYPE_REGISTRY);

	public final static Encoding<List<String>> DOMAINS = Encoding.register(
		QualifiedName.get("domains"), new ListObjectBuilder(DOMAIN), TYPE_REGISTRY);

	public final static Encoding<List<ServiceDescriptor>> SERVICES = Encoding.register(
		QualifiedName.get("services"), new ListObjectBuilder(
			ServiceDescriptor.SERVICE), TYPE_REGISTRY);

	@Attribute(name = "name")
	public String providerName;

	@org.dmfs.v.a.a.ChildElement(b = "services")
	public List<ServiceDescriptor> serviceList;

}
