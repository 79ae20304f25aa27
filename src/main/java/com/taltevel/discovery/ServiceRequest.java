package com.taltevel.discovery;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;

import java.io.IOException;
import java.net.URI;


/**
 * A request to the discovery directory.
 */
public interface ServiceRequest
{
    /**
     * Sends this request with the given executor to the directory at the given URI and returns its result.
     */
    public Object execute(c_2 authenticator, URI service) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2;
}
