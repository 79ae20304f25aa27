/*
 * A bound service that exposes ServiceLookup to clients through its binder. onCreate loads the
 * handler descriptors from an XML resource named in the service's meta-data and prepares an HTTP
 * client builder. resolveName derives a domain from a user id, and resolveUrl asks each handler in
 * turn for a URL for that domain. discover waits for credentials, adds an authentication
 * interceptor and starts every handler, calling onDiscovered itself when none reports that it took
 * the request.
 */
package org.dmfs.android.discovery;

import android.accounts.AuthenticatorException;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.apachehttp.ApacheExecutorBuilder;
import org.dmfs.android.authenticator.AuthenticationHandler;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretProvider;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.discovery.handlers.DiscoveryHandler;
import org.dmfs.android.discovery.handlers.HandlerDescriptor;
import org.dmfs.android.discovery.handlers.ProviderDescriptor;

public class DiscoveryService extends Service implements ServiceLookup
{
    private DiscoveryBinder binder = new DiscoveryBinder()
    {
        public ServiceLookup getService()
        {
            return DiscoveryService.this;
        }
    };

    /**
     * Starts empty, so if the configuration is absent or fails to load, resolveUrl returns null
     * and discover starts no handler.
     */
    private List<HandlerDescriptor> handlers = Collections.emptyList();
    private ApacheExecutorBuilder clientFactory;

    @Override
    public String resolveUrl(String userId)
    {
        // address is null when resolveName rejects the id; it is still passed to each handler.
        // Handlers are asked in XML order and the first non-null URL wins.
        String address = resolveName(userId);
        String url;
        for (HandlerDescriptor handler : handlers) {
            url = handler.getHandler(DiscoveryService.this).resolveUrl(address);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    public void discover(DiscoveryFuture request, DiscoveryHandler.DiscoveryListener listener) throws InterruptedException, TimeoutException,
        ExecutionException, AuthenticatorException, IOException, SecretException
    {
        // Becomes true if at least one handler's startDiscovery returned true.
        boolean returned = false;
        try {
            ApacheExecutor client = clientFactory.build();
            if (request != null) {
                // Waits at most 30000 ms, 30 seconds, for the credentials; TimeoutException
                // propagates to the caller. A null request skips authentication entirely.
                AuthResult result = request.awaitResultTimeout(30000, TimeUnit.MILLISECONDS);
                // The secret store is chosen by the result's type, for example password: from
                // DiscoveryFragment; only a SecretProvider loader contributes request
                // interceptors.
                AuthenticationHandler authentication = SecretStore.forType(DiscoveryService.this, result.type).getLoader(DiscoveryService.this, result.token);
                if (authentication instanceof SecretProvider) {
                    ((AbstractHttpClient) client.getHttpClient()).addRequestInterceptor(((SecretProvider) authentication).getServerSettings(DiscoveryService.this));
                }
            }

            for (HandlerDescriptor handler : handlers) {
                // |= evaluates both sides, so every handler starts even after an earlier one
                // returned true.
                returned |= handler.getHandler(DiscoveryService.this).startDiscovery(client, request, listener);
            }
        } catch (NoSuchAlgorithmException e) {
            // These two are logged and swallowed; returned keeps whatever value it had, so the
            // fallback below can still run.
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if (!returned) {
            // nothing discovered
            listener.onDiscovered(request);
        }
    }

    @Override
    public String resolveName(String userId)
    {
        int pos = userId.indexOf('@');
        if (pos < 0 || pos == userId.length() - 1) {
            return null;
        }

        // rough domain check
        if (userId.indexOf('.') < 0) {
            return null;
        }

        return userId.substring(pos + 1);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public void onCreate()
    {
        super.onCreate();

        try {

            int configRes;
            ServiceInfo service = getPackageManager().getServiceInfo(
                    new ComponentName(DiscoveryService.this, DiscoveryService.class),
                    PackageManager.GET_META_DATA);
            Bundle bundle = service.metaData;
            // A missing key returns 0, which skips loading; if the service has no meta-data at
            // all, bundle is null and the exception is caught below.
            configRes = bundle.getInt("org.dmfs.asd.HANDLER_CONFIG", 0);

            if (configRes != 0) {

                Resources res = getResources();
                XmlResourceParser parser = res.getXml(configRes);

                try {
                // The parse context gets this service, so resources referenced from the XML
                // resolve against the app.
                org.dmfs.xml.parser.XmlObjectPull tree = new org.dmfs.xml.parser.XmlObjectPull(parser, new org.dmfs.android.xml.AndroidParseContext(DiscoveryService.this, null));

                // discovery specific data types
                tree.useContext(ProviderDescriptor.TYPE_REGISTRY);

                // collection of handler descriptors
                handlers = tree.pull(HandlerDescriptor.DISCOVERY_HANDLERS, null, new org.dmfs.xml.parser.ParserContext());
                } finally {
                    // Closed in finally so the parser is released even when pulling the
                    // descriptors throws.
                    parser.close();
                }
            }
        } catch (Exception e) {
            // Any loading failure only logs; the service keeps running with whatever handlers held
            // before.
            e.printStackTrace();
        }

        // Created after the try block, so it exists even when configuration loading fails.
        clientFactory = new ApacheExecutorBuilder();
        clientFactory.setUserAgent("autodiscovery");
        clientFactory.setLogging(false);
    }
}
