/*
 * Asks a discovery service for autocomplete results for a domain. execute delegates to
 * autocomplete, which resolves a relative query path against the service URI and passes it with a
 * new AutocompleteHandler to the authenticator's a method.
 */
package com.taltevel.discovery;

import com.taltevel.discovery.ServiceRequest;
import com.taltevel.discovery.handlers.AutocompleteHandler;
import com.taltevel.discovery.model.AutocompleteResult;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * An autocomplete request.
 */
public final class AutocompleteRequest implements ServiceRequest
{
    public final String domain;


    public AutocompleteRequest(String domain)
    {
        this.domain = domain;
    }


    @Override
    public Object execute(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        // Returns the typed result as Object, so a caller holding only a ServiceRequest can run
        // it.
        return autocomplete(authenticator, service);
    }


    public AutocompleteResult autocomplete(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        // The domain is appended to the query URL-encoded, and the handler receives it as given.
        return authenticator.a(service.resolve("autocomplete?domain=" + URLEncoder.encode(domain, "UTF-8")), new AutocompleteHandler(domain));
    }

}
