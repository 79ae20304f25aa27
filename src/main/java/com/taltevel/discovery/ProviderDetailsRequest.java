/*
 * Fetches one provider's details by appending its id to "providers/", resolving that path against
 * the service URI and parsing the reply with the shared ProviderDetailsHandler.INSTANCE.
 */
package com.taltevel.discovery;

import com.taltevel.discovery.ServiceRequest;
import com.taltevel.discovery.handlers.ProviderDetailsHandler;
import com.taltevel.discovery.model.Provider;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;

import java.io.IOException;
import java.net.URI;

/**
 * A provider details request.
 */
public final class ProviderDetailsRequest implements ServiceRequest
{
    private final String providerId;


    public ProviderDetailsRequest(String providerId)
    {
        this.providerId = providerId;
    }


    @Override
    public Object execute(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        return providerDetails(authenticator, service);
    }


    public Provider providerDetails(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        return authenticator.a(service.resolve("providers/" + providerId), ProviderDetailsHandler.INSTANCE);
    }
}
