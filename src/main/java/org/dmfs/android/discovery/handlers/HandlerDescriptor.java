package org.dmfs.android.discovery.handlers;

import android.content.Context;

import java.util.List;

import org.dmfs.android.k.b.n;
import org.dmfs.v.a.e;

/**
 * Describes a discovery handler read from a handler element: the class to instantiate and an
 * optional configuration value.
 */
public class HandlerDescriptor
{

	/**
	 * Describes the <code>handler</code> element.
	 */
	public final static org.dmfs.v.a_2<HandlerDescriptor> HANDLER = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("handler"), new n(
			HandlerDescriptor.class), ProviderDescriptor.TYPE_REGISTRY);

	public final static org.dmfs.v.a_2<List<HandlerDescriptor>> DISCOVERY_HANDLERS = org.dmfs.v.a_2.a(
		org.dmfs.v.b_2.a("discovery-handlers"), new e(
			HANDLER), ProviderDescriptor.TYPE_REGISTRY);

	@org.dmfs.v.a.a.a_2(b = "class")
	private String className;

	/**
	 * 0 means unconfigured, and configure is only called for nonzero values.
	 */
	@org.dmfs.v.a.a.a_2(b = "config")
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
			return handler;
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
