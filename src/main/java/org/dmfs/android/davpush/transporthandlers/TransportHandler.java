package org.dmfs.android.davpush.transporthandlers;

import android.content.Context;
import android.os.Bundle;

import java.net.URI;

import org.dmfs.android.davpush.SyncTrigger;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.android.davpush.config.PushHandlerConfig.Handler;
import org.dmfs.android.davpush.config.SubscriptionConfig.AccountSubscription;


/**
 * A push transport on the device side. Instances are created from the handler config with a public constructor that takes the {@link Handler}.
 */
public abstract class TransportHandler
{
	protected final Handler mHandler;


	public TransportHandler(Handler handler)
	{
		mHandler = handler;
	}


	/**
	 * @return The transport URI this handler serves.
	 */
	public URI getUri()
	{
		return mHandler.uri;
	}


	/**
	 * @return <code>true</code> if this transport can be used on this device.
	 */
	public abstract boolean isAvailable(Context context);


	/**
	 * Register the transport for the given subscription.
	 * 
	 * @param transport
	 *            The {@link Transport} the server offers for this handler, may be <code>null</code>.
	 * @param renew
	 *            Whether the server subscription has to be renewed.
	 * @return The client data to send to the push server or <code>null</code> if there is nothing new to send.
	 */
	public abstract String register(Context context, AccountSubscription subscription, Transport transport, boolean renew);


	/**
	 * Handle an incoming push message for the given subscription.
	 */
	public abstract void handlePush(Context context, AccountSubscription subscription, Bundle extras, SyncTrigger trigger);
}
