/*
 * Checks a discovery service: ping resolves "ping" against the service URI and lets the
 * authenticator parse the reply with a PingHandler built from the stored ServiceConfig.
 */
package com.taltevel.discovery;

import com.taltevel.discovery.ServiceRequest;
import com.taltevel.discovery.handlers.PingHandler;
import com.taltevel.discovery.model.PingResult;
import com.taltevel.discovery.model.ServiceConfig;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;

import java.io.IOException;
import java.net.URI;

/**
 * Ping request.
 */
public final class PingRequest implements ServiceRequest
{
    private final ServiceConfig config;


    public PingRequest(ServiceConfig config)
    {
        this.config = config;
    }


    @Override
    public Object execute(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        return ping(authenticator, service);
    }


    public PingResult ping(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        // A new handler is made per call so that the config reaches the parsing step; the request
        // itself only stores the config.
        return authenticator.a(service.resolve("ping"), new PingHandler(config));
    }

}
