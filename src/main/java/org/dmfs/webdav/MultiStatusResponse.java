package org.dmfs.webdav;

import java.io.IOException;
import java.net.URI;

import org.dmfs.dav.DavContext;
import org.dmfs.dav.elements.DavResponse;
import org.dmfs.dav.elements.MultiStatus;
import org.dmfs.dav.elements.WebDav;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.exceptions.ResponseException;
import org.dmfs.xml.parser.ElementParser;
import org.dmfs.xml.parser.ParserException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A response that handles <code>multistatus</code> elements. Access is provided via methods which "jump over" the outer <code>multistatus</code> element in one
 * step.
 * 
 */
public class MultiStatusResponse extends XmlResponse<MultiStatus>
{

    /**
     * Parser for consuming an outer <code>multistatus</code> response.
     */
    private final static ElementParser MULTISTATUS_PARSER = new ElementParser(WebDav.MULTISTATUS);

    /**
     * Request URI copied onto every parsed element, so each result knows which request it came
     * from.
     */
    private final URI uri;


    /**
     * Creates a new instance of {@link MultiStatusResponse}.
     * 
     * @param response
     *            An {@link HttpResponse}.
     * @param client
     *            A {@link DavContext}. It is used to initialize the {@link org.dmfs.xml.parser.XmlReader} instance used internally for parsing.
     * @throws ResponseException
     */
    public MultiStatusResponse(HttpResponse response, DavContext client) throws ResponseException
    {
        super(response, client);
        uri = response.requestUri();
    }


    /**
     * Read the next response element of a multistatus response.
     * 
     * @param deltaResponses
     *            A {@link DavResponse} instance to reuse.
     * @return the response element as a {@link DavResponse} instance.
     * @throws ResponseException
     */
    public DavResponse readResponses(DavResponse deltaResponses) throws ResponseException
    {
        try
        {
            // Reuses deltaResponses when one is given. MULTISTATUS_PARSER lets the reader step
            // through the enclosing multistatus element to the next response child.
            DavResponse responses = parser.readElement(WebDav.RESPONSE, deltaResponses, MULTISTATUS_PARSER);
            responses.setUri(uri);
            return responses;
        }
        catch (XmlPullParserException e)
        {
            // Both parser failure types are wrapped, so callers handle a single checked exception.
            throw new ResponseException("can not read response", e);
        }
        catch (ParserException e)
        {
            throw new ResponseException("can not read response", e);
        }
    }


    /**
     * Checks if there is another response element in the multistatus response.
     * 
     * @return <code>true</code> if another response element exists, <code>false</code> otherwise.
     * @throws ResponseException
     */
    public boolean hasMultiStatus() throws ResponseException
    {
        try
        {
            // Call this before each readResponses; it tells whether another response child follows
            // inside multistatus.
            return parser.hasNextElement(WebDav.RESPONSE, MULTISTATUS_PARSER);
        }
        catch (XmlPullParserException e)
        {
            throw new ResponseException("can not read response", e);
        }
        catch (ParserException e)
        {
            throw new ResponseException("can not read response", e);
        }
    }


    /**
     * Parse the <code>multistatus</code> element at the current level. Calling this method directly jumps over the outer <code>multistatus</code> element of a
     * response.
     * 
     * @return A {@link MultiStatus} result.
     * @throws ResponseException
     */
    public MultiStatus readMultiStatus() throws ResponseException
    {
        try
        {
            // Reads the whole multistatus element with the generic parser. A null result means the
            // element was not found, and it is turned into an error.
            MultiStatus multiStatus = parser.readElement(WebDav.MULTISTATUS, null, PARSER);
            if (multiStatus == null)
            {
                throw new ResponseException("can not read multistatus element!");
            }
            multiStatus.setUri(uri);
            return multiStatus;
        }
        catch (ParserException e)
        {
            throw new ResponseException("can not read multistatus", e);
        }
        catch (XmlPullParserException e)
        {
            throw new ResponseException("can not read multistatus", e);
        }
    }


    /**
     * Consumes whatever is left of the multistatus element before closing the stream. Parse errors
     * are swallowed so that super.close() is still reached.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            // read the multistatus response if it wasn't already read yet.
            if (parser != null)
            {
                readMultiStatus();
            }
        }
        catch (ResponseException e)
        {
            // ignore
        }
        super.close();
    }
}
