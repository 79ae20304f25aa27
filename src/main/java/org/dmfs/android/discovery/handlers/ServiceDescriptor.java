/*
 * Registers two encodings in ProviderDescriptor's shared registry. A "service" element is read by
 * reflection into a ServiceDescriptor whose url attribute becomes a URI, and an "authorities"
 * element is read as a set of strings.
 */
package org.dmfs.android.discovery.handlers;

import java.net.URI;
import java.util.Set;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;

public class ServiceDescriptor
{

	public final static Encoding<ServiceDescriptor> SERVICE = Encoding.register(
		QualifiedName.get("service"), new ReflectionObjectBuilder(
			ServiceDescriptor.class), ProviderDescriptor.TYPE_REGISTRY);

	public final static Encoding<Set<String>> AUTHORITIES = Encoding.register(
		QualifiedName.get("authorities"), new SetObjectBuilder<String>(StringObjectBuilder.INSTANCE), ProviderDescriptor.TYPE_REGISTRY);

	@Attribute(name = "url")
	public URI uri;

}
