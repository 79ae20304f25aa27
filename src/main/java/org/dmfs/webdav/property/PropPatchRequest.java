package org.dmfs.webdav.property;

import org.dmfs.dav.elements.PropertyUpdate;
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
 * The {@link org.dmfs.http.HttpRequest} for a PROPPATCH request. It uses a {@link PropertyUpdate} and can be customized by {@link Encoding}s.
 * </p>
 */
public final class PropPatchRequest extends AbstractRequest<MultiStatusResponse>
{
    /**
     * Collects every entry given to addProperty; serialized as the propertyupdate body.
     */
    private final PropertyUpdate properties;


    /**
     * Creates a new {@link PropPatchRequest} for a given {@link DavSession}.
     * 
     * @param session
     *            The {@link DavSession} to use.
     */
    public PropPatchRequest(DavSession session)
    {
        super(session);
        properties = new PropertyUpdate();
    }


    /**
     * Add a property to the request body.
     * 
     * @param property
     *            The {@link Encoding} of the property.
     * @return this {@link PropPatchRequest}.
     */
    public PropPatchRequest addProperty(Encoding<?> property)
    {
        // add property
        properties.add(property);
        // Adds the property through PropertyUpdate.add, without a value; returns this for
        // chaining.
        return this;
    }


    /**
     * Add a property with a value to the request body.
     * 
     * @param property
     *            The {@link Encoding} of the property.
     * @param value
     *            The value of the property.
     * @return this {@link PropPatchRequest}.
     */
    public <T> PropPatchRequest addProperty(Encoding<T> property, T value)
    {
        // add property
        properties.set(property, value);
        // The value type is tied to the encoding's type parameter, so a mismatched value fails at
        // compile time.
        return this;
    }


    /**
     * Returns {@link WebDav#METHOD_PROPPATCH}.
     */
    @Override
    public HttpMethod method()
    {
        return WebDav.METHOD_PROPPATCH;
    }


    /**
     * Returns the response handler of the session for multistatus responses, <code>null</code> otherwise.
     */
    @Override
    public HttpResponseHandler<MultiStatusResponse> responseHandler(HttpResponse httpResponse)
    {
        // Only 207 Multi-Status gets a handler. Any other status returns null, leaving handling to
        // the caller.
        switch (httpResponse.status())
        {
            case 207:
                return session.getResponseHandler();
        }
        return null;
    }


    @Override
    public HttpRequestEntity requestEntity()
    {
        // Unlike PROPFIND, no extra encodings are registered with the serializer.
        return new XmlRequestBody<>(Encoding.DEFAULT, WebDav.PROPERTYUPDATE, properties);
    }


    /**
     * PROPPATCH sends no extra headers, and no Depth header in particular.
     */
    @Override
    public void updateHeaders(HttpRequestHeaders request)
    {}

}
