package org.dmfs.webdav.property;

import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.elements.PropFind;
import org.dmfs.dav.elements.WebDav;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.xml.Encoding;
import org.dmfs.webdav.AbstractRequest;
import org.dmfs.webdav.DavSession;
import org.dmfs.webdav.MultiStatusResponse;
import org.dmfs.webdav.XmlRequestBody;

/**
 * <p>
 * An {@link org.dmfs.http.HttpRequest} to get WebDAV properties via PROPFIND.
 * </p>
 */
public final class PropFindRequest extends AbstractRequest<MultiStatusResponse>
{
    private final Depth depth;
    private final PropFind propFind;


    /**
     * Shared by the public constructor. The allprop and propname flags are fixed here and never
     * change afterwards.
     */
    private PropFindRequest(DavSession session, Depth depth, boolean isAllProp, boolean isPropName)
    {
        super(session);
        this.depth = depth;
        this.propFind = new PropFind();
        propFind.setAllProp(isAllProp);
        propFind.setPropName(isPropName);
    }


    /**
     * Create a 'prop' {@link PropFindRequest}, i.e. request the properties specified.
     * 
     * @param session
     *            The {@link DavSession} to use.
     * @param depth
     *            The depth of the request, or <code>null</code> to skip the depth header.
     * @param properties
     *            The properties to request.
     */
    public PropFindRequest(DavSession session, Depth depth, Encoding<?>... properties)
    {
        // A 'prop' request, with both flags false, so properties may be added.
        this(session, depth, false, false);
        addProperties(properties);
    }


    /**
     * Adds properties and returns this for chaining. It throws IllegalStateException for a
     * propname request, and a null array adds nothing.
     */
    public PropFindRequest addProperties(Encoding<?>... properties)
    {
        if (propFind.isPropName())
        {
            throw new IllegalStateException("no properties allowed in a propname request.");
        }
        if (properties != null)
        {
            for (Encoding<?> property : properties)
            {
                propFind.addProperty(property);
            }
        }
        return this;
    }


    /**
     * Returns {@link WebDav#METHOD_PROPFIND}.
     */
    @Override
    public HttpMethod method()
    {
        return WebDav.METHOD_PROPFIND;
    }


    /**
     * Returns the response handler of the session for multistatus responses, <code>null</code> otherwise.
     */
    @Override
    public HttpResponseHandler<MultiStatusResponse> responseHandler(HttpResponse response)
    {
        // Only 207 Multi-Status gets a handler. Any other status returns null, leaving handling of
        // that response to the caller.
        switch (response.status())
        {
            case 207:
                return session.getResponseHandler();
        }
        return null;
    }


    /**
     * We have a request body.
     */
    @Override
    public HttpRequestEntity requestEntity()
    {
        // The requested properties are also passed as extra encodings, so the serializer can
        // encode each one.
        return new XmlRequestBody<>(Encoding.DEFAULT, WebDav.PROPFIND, propFind, propFind.getProperties());
    }


    @Override
    public void updateHeaders(HttpRequestHeaders request)
    {
        // No Depth header is sent when depth is null.
        if (depth != null)
        {
            request.setHeader("Depth", depth.toString());
        }
    }

}
