/*
 * Describes the XML form of the push handler configuration. A handlers element collects handler
 * children, each built by reflection from its annotated attributes, into a map keyed by the
 * handler's uri. Both encodings are registered in the shared ConfigRoot context during class
 * initialization, and handlerKey is registered first because the map builder needs it. Each
 * Handler creates its transport handler on demand from the configured class name.
 */
package org.dmfs.android.davpush.config;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Map;

import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.MapObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;

/**
 * Webdav-Push Handler configuration. Contains the settings for all supported push handlers.
 * 
 */
public class PushHandlerConfig
{
	public final static XmlContext root = ConfigRoot.INSTANCE;

	public static class Handler
	{
		/**
		 * The handler URI. This is also the unique key.
		 */
		@Attribute(name = "uri")
		public URI uri;

		/**
		 * The class of the transport handler to use as push gateway.
		 */
		@Attribute(name = "class")
		public String className;

		@Attribute(name = "sender-id")
		public String senderId;

		/**
		 * Whether to use this notification handler as fallback of last resort.
		 */
		@Attribute(name = "fallback")
		public boolean fallback = false;

		/**
		 * The priority of this notification handler.
		 */
		@Attribute(name = "priority")
		public int priority = 0;

		/**
		 * Created by the first getTransportHandler call and then kept for the life of this
		 * Handler.
		 */
		private TransportHandler m_transportHandler;


		/**
		 * Synchronized on this Handler, so concurrent first calls create a single instance. The
		 * named class needs a constructor that takes a Handler. Each reflective failure is wrapped
		 * in a RuntimeException and nothing is cached, so a later call tries again.
		 */
		synchronized public TransportHandler getTransportHandler()
		{
			if (m_transportHandler == null)
			{
				try
				{
					m_transportHandler = (TransportHandler) Class.forName(className).getConstructor(Handler.class).newInstance(this);
				}
				catch (InstantiationException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (NoSuchMethodException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (IllegalArgumentException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
			}
			return m_transportHandler;
		}

	}

	private static final Encoding<Handler> handlerKey = Encoding.register(QualifiedName.get("handler"), new ReflectionObjectBuilder(Handler.class), root);

	/**
	 * The key extractor maps a null handler to a null key and any other handler to its uri
	 * attribute.
	 */
	public static final Encoding<Map<URI, Handler>> handlers = Encoding.register(QualifiedName.get("handlers"), new MapObjectBuilder<URI, Handler>(new MapObjectBuilder.KeyExtractor<URI, Handler>() {
		@Override
		public URI extractKey(Encoding<Handler> valueKey, Handler value)
		{
			return value == null ? null : value.uri;
		}
	}, handlerKey), root);

}
