package com.taltevel.discovery;

import com.taltevel.discovery.ServiceRequest;
import com.taltevel.discovery.handlers.ProviderListHandler;
import com.taltevel.discovery.model.Provider;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

/**
 * A request to obtain all providers for a given domain.
 */
public final class DomainProvidersRequest implements ServiceRequest
{
    private final String domain;


    public DomainProvidersRequest(String domain)
    {
        this.domain = domain;
    }


    /**
     * Delegates to providersForDomain, so the generic and the typed calls always build the same
     * URI.
     */
    @Override
    public Object execute(c_2 authenticator, URI service)
            throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        return providersForDomain(authenticator, service);
    }


    public List<Provider> providersForDomain(c_2 authenticator, URI service)
            throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        // This shares the "providers/" path and list handler with the custom-domain request. Only
        // the query differs, carrying the domain URL-encoded.
        return authenticator.a(service.resolve("providers/?domain=" + URLEncoder.encode(domain, "UTF-8")), ProviderListHandler.INSTANCE);
    }
}
