package org.dmfs.android.davpush.transporthandlers;

import android.content.Context;
import android.os.Bundle;

import org.dmfs.android.davpush.SyncTrigger;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.android.davpush.config.PushHandlerConfig.Handler;
import org.dmfs.android.davpush.config.SubscriptionConfig;
import org.dmfs.android.davpush.config.SubscriptionConfig.AccountSubscription;
import org.dmfs.android.davpush.gcm.GcmRegistry;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;


/**
 * A {@link TransportHandler} that receives push messages through Google Cloud Messaging. The client data is the GCM registration id of the handler's sender
 * id; a push message names its topic in the extra "topic".
 */
public class GcmTransportHandler extends TransportHandler
{
	/**
	 * The registration id last sent for a subscription, kept in its params.
	 */
	private final static Encoding<String> REGISTRATION_ID = Encoding.register(QualifiedName.get("gcm-registration-id"), StringObjectBuilder.INSTANCE,
		SubscriptionConfig.root);


	public GcmTransportHandler(Handler handler)
	{
		super(handler);
	}


	@Override
	public boolean isAvailable(Context context)
	{
		return GcmRegistry.getInstance(context).isEnabled();
	}


	@Override
	public String register(Context context, AccountSubscription subscription, Transport transport, boolean renew)
	{
		GcmRegistry registry = GcmRegistry.getInstance(context);
		String registrationId = registry.getRegistrationId();
		if (registrationId == null && registry.addSenderId(mHandler.senderId))
		{
			// our sender id was not known yet
			registrationId = registry.getRegistrationId();
		}
		if (registrationId == null || !renew && registrationId.equals(subscription.getParam(REGISTRATION_ID)))
		{
			return null;
		}
		subscription.setParam(REGISTRATION_ID, registrationId);
		return registrationId;
	}


	@Override
	public void handlePush(Context context, AccountSubscription subscription, Bundle extras, SyncTrigger trigger)
	{
		String topic = extras.getString("topic");
		if (topic != null)
		{
			for (String authority : subscription.findAuthorities(topic))
			{
				trigger.requestSync(subscription, authority);
			}
		}
	}
}
