package org.dmfs.webdav;

import org.dmfs.http.HttpRequest;

/**
 * A base class for {@link HttpRequest} implementations that use a {@link org.dmfs.webdav.DavSession}.
 *
 * @param <T>
 *            The type of the response.
 *
 * @see org.dmfs.webdav.DavSession
 */
public abstract class AbstractRequest<T> implements HttpRequest<T>
{
    /**
     * Subclasses use this session to hand out its shared multistatus handler when a response calls
     * for one.
     */
    protected final DavSession session;


    /**
     * Create a new {@link org.dmfs.webdav.AbstractRequest} with the given {@link org.dmfs.webdav.DavSession}.
     *
     * @param session
     *            The {@link org.dmfs.webdav.DavSession} to use for this request.
     */
    public AbstractRequest(DavSession session)
    {
        this.session = session;
    }
}
