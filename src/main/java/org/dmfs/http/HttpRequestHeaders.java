package org.dmfs.http;

/**
 * The headers of a request being sent.
 */
public interface HttpRequestHeaders
{
    /**
     * Sets the header with the given name, replacing any previous value.
     */
    public void setHeader(String name, String value);
}
