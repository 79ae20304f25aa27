package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;


/**
 * The body of a response.
 */
public interface HttpResponseEntity
{
    /**
     * The content type of the body, or <code>null</code> if the server didn't name one.
     */
    public MediaType contentType();


    /**
     * The content of the body.
     */
    public InputStream contentStream() throws IOException;
}
