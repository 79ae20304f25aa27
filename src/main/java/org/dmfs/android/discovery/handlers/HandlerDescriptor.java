package org.dmfs.android.discovery.handlers;

import android.content.Context;

import java.util.List;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.v.a.ListObjectBuilder;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.annotations.Attribute;

/**
 * Describes a discovery handler read from a handler element: the class to instantiate and an
 * optional configuration value.
 */
public class HandlerDescriptor
{

	/**
	 * Describes the <code>handler</code> element.
	 */
	public final static Encoding<HandlerDescriptor> HANDLER = Encoding.register(
		QualifiedName.get("handler"), new ReflectionObjectBuilder(
			HandlerDescriptor.class), ProviderDescriptor.TYPE_REGISTRY);

	public final static Encoding<List<HandlerDescriptor>> DISCOVERY_HANDLERS = Encoding.register(
		QualifiedName.get("discovery-handlers"), new ListObjectBuilder(
			HANDLER), ProviderDescriptor.TYPE_REGISTRY);

	@Attribute(name = "class")
	private String className;

	/**
	 * 0 means unconfigured, and configure is only called for nonzero values.
	 */
	@Attribute(name = "config")
	private int config = 0;

	/**
	 * A cached handler instance, returned if set.
	 */
	private DiscoveryHandler handler;


	/**
	 * Returns a DiscoveryHandler according to this descriptor.
	 * 
	 * @param context
	 *            The Context to use to create the DiscoveryHandler.
	 * @return A new DiscoveryHandler or <code>null</code> if the handler can't be created.
	 */
	public DiscoveryHandler getHandler(Context context)
	{
		if (this.handler != null)
		{
			return handler;
		}

		try
		{
			// Any failure while loading, instantiating or casting the class makes this method
			// return null instead of throwing.
			DiscoveryHandler handler = (DiscoveryHandler) Class.forName(className).newInstance();
			if (config != 0)
			{
				handler.configure(context, config);
			}
			this.handler = handler;
			return handler;
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
