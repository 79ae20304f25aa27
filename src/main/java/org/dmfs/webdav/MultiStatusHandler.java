package org.dmfs.webdav;

import org.dmfs.dav.DavContext;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.MediaTypeMatcher;
import org.dmfs.http.exceptions.ResponseException;
import org.dmfs.http.exceptions.UnexpectedContentTypeException;

/**
 * A {@link HttpResponseHandler} for multistatus responses. It takes a {@link DavContext} instance in order to initialize the parser of the response.
 * <p>
 * This response handler supports only XML responses.
 * </p>
 * 
 */
public class MultiStatusHandler implements HttpResponseHandler
{
    private final DavContext client;


    public MultiStatusHandler(DavContext client)
    {
        this.client = client;
    }


    /**
     * Accepts only entities whose type matches application/xml or text/xml. Anything else raises
     * UnexpectedContentTypeException carrying the received type in its message.
     */
    public MultiStatusResponse parseResponse(HttpResponse response) throws ResponseException, UnexpectedContentTypeException
    {
        HttpResponseEntity contentTypeHeader = response.responseEntity();

        if (MediaTypeMatcher.matches(contentTypeHeader, ContentTypes.APPLICATION_XML, ContentTypes.TEXT_XML))
        {
            return new MultiStatusResponse(response, client);
        }
        else
        {
            throw new UnexpectedContentTypeException("invalid content-type '" + contentTypeHeader.contentType() + "'");
        }
    }


    /**
     * Untyped entry point required by HttpResponseHandler. It delegates, so both paths apply the
     * same content-type check.
     */
    @Override
    public Object handleResponse(HttpResponse response) throws ResponseException,
        UnexpectedContentTypeException
    {
        return parseResponse(response);
    }

}
