package org.dmfs.http;

import java.io.IOException;
import java.io.OutputStream;


/**
 * The body of a request.
 */
public interface HttpRequestEntity
{
    /**
     * The content type of the body, or <code>null</code> if there is none.
     */
    public MediaType contentType();


    /**
     * The length of the body in bytes, or -1 if it's not known.
     */
    public long contentLength();


    /**
     * Writes the body to the given stream.
     */
    public void writeContent(OutputStream out) throws IOException;
}
