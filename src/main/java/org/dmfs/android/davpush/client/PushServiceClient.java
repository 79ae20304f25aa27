package org.dmfs.android.davpush.client;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.davpush.PushCallback;

/**
 * A client for accessing a PushService. Basic operations include subscribing to new topic or getting an existing registration id.
 * 
 */
public class PushServiceClient
{
    /**
     * The binder which can be used to access the push service.
     */
    private PushService service;

    /**
     * The connection which manages the binding.
     */
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // This cast only works if the bound service returns a binder that itself implements
            // PushService. setPackage in the constructor limits binding to this app.
            service = (PushService) iBinder;
            bound = true;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // bound is left set, so unbind still releases the binding after a disconnect.
            service = null;
        }
    };

    private final Context context;

    /**
     * The account which is associated with this client.
     */
    private final Account account;

    /**
     * The id of the app owning this client.
     */
    private final String appId;

    private int refreshInterval;

    private boolean bound;

    /**
     * Released once the binding has arrived.
     */
    private final CountDownLatch connected = new CountDownLatch(1);

    /**
     * Creates a new push client for the given account and app id.
     * <p>
     * <strong>Note</strong>: you should unbind the client as soon as you don't need it anymore to avoid unnecessary blocked services. This can be done with
     * {@link #unbind()}.
     * </p>
     * 
     * @param account
     *            The owner of the registration.
     * @param appId
     *            The id of the app this client is created for.
     */
    public PushServiceClient(Context context, Account account, String appId)
    {
        this.context = context;
        this.account = account;
        this.appId = appId;
        // Default subscription lifetime: 604800 s = 7 days. Only setRefreshInterval applies the
        // one-hour minimum.
        refreshInterval = 604800;

        Intent intent = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE");
        intent.setPackage(context.getPackageName());
        // Binding is asynchronous. The calls below wait for onServiceConnected (see service()).
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static boolean isPushTrigger(Bundle message)
    {
        return message.getBoolean("org.dmfs.pushframework.PUSH_TRIGGER", false);
    }

    /**
     * Waits (on the caller's thread, not the main thread) up to ten seconds for the binding to arrive.
     * 
     * @return The bound service or <code>null</code> if there is none (yet or anymore).
     */
    private PushService service()
    {
        try
        {
            connected.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return service;
    }

    public String getRegistrationId(Account account)
    {
        // Returns null when no connection came up and after unbind.
        PushService service = service();
        return service == null ? null : service.getRegistrationId(account);
    }

    public void unbind()
    {
        // bound is set as soon as bindService succeeded.
        if (bound)
        {
            context.unbindService(connection);
            bound = false;
            service = null;
        }
    }

    public void setRefreshInterval(int seconds)
    {
        // the refresh interval is never shorter than an hour
        refreshInterval = Math.max(seconds, 3600);
    }

    /**
     * Record the given topic for this client's account and app id. It is sent to the push server by {@link #registerTransport}.
     * 
     * @param topic
     *            The topic to subscribe to.
     * @param clientToken
     *            The client token to keep with the topic.
     */
    public void subscribe(String topic, String clientToken)
    {
        // When no connection came up the request is dropped.
        PushService service = service();
        if (service != null)
        {
            service.subscribe(account, appId, topic, clientToken, refreshInterval);
        }
    }

    public void registerTransport(Map<URI, Transport> supportedTransports, URI subscribeUrl, KeyStore keystore,
        X509HostnameVerifier hostnameVerifier, PushCallback callback)
    {
        PushService service = service();
        if (service != null)
        {
            service.registerTransport(account, appId, supportedTransports, subscribeUrl, keystore, hostnameVerifier, callback);
        }
    }
}
