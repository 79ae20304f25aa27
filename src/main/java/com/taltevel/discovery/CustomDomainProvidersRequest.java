/*
 * Fetches the providers that can be linked to custom domains by resolving a fixed query path
 * against the service URI and parsing the reply with the shared ProviderListHandler.INSTANCE.
 */
package com.taltevel.discovery;

import com.taltevel.discovery.ServiceRequest;
import com.taltevel.discovery.handlers.ProviderListHandler;
import com.taltevel.discovery.model.Provider;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * A request to obtain all providers that can be linked to custom domain names.
 */
public final class CustomDomainProvidersRequest implements ServiceRequest
{

    @Override
    public Object execute(c_2 authenticator, URI service)
            throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        return customDomainProviders(authenticator, service);
    }


    public List<Provider> customDomainProviders(c_2 authenticator, URI service)
            throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        return authenticator.a(service.resolve("providers/?only_custom_domain=true"), ProviderListHandler.INSTANCE);
    }
}
