package org.dmfs.webdav;

import org.dmfs.dav.DavContext;

/**
 * Represents a WebDAV session. A {@link DavSession} can be passed to the constructors of {@link AbstractRequest}s.
 *
 */
public class DavSession
{
    /**
     * Created lazily on first use and then reused, so every request built on this session gets the
     * same handler instance.
     */
    private MultiStatusHandler handler;
    /**
     * Package-visible; every handler this session creates is given this context.
     */
    DavContext client;


    /**
     * Creates a new {@link DavSession} with the given {@link DavContext}.
     *
     * @param client
     *            The {@link DavContext} to use for reading responses.
     */
    public DavSession(DavContext client)
    {
        this.client = client;
    }


    /**
     * Returns the default {@link MultiStatusHandler}, creating it on first use.
     *
     * @return The {@link MultiStatusHandler} of this session.
     */
    public MultiStatusHandler getResponseHandler()
    {
        if (handler == null)
        {
            handler = new MultiStatusHandler(client);
        }
        return handler;
    }

}
