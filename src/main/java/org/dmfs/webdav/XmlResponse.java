package org.dmfs.webdav;

import java.io.IOException;
import java.io.InputStream;

import org.dmfs.dav.DavContext;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.MediaType;
import org.dmfs.http.exceptions.ResponseException;
import org.dmfs.xml.parser.ElementParser;
import org.dmfs.xml.parser.XmlReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An abstract base for XML responses.
 * 
 * @param <T>
 *            The type of the underlying response. Normally a {@link org.dmfs.dav.elements.MultiStatus}.
 */
public abstract class XmlResponse<T>
{
    /** A internal {@link ElementParser} that we can use if we don't need to initialize a custom one. */
    protected final static ElementParser PARSER = new ElementParser();

    /** The {@link XmlReader} of the response content, <code>null</code> if the response has no entity. */
    protected final XmlReader parser;
    /**
     * Kept only so close() can release it; null when the response has no entity.
     */
    private final InputStream stream;


    public XmlResponse(HttpResponse response, DavContext client) throws ResponseException
    {
        try
        {
            HttpResponseEntity contentTypeHeader = response.responseEntity();
            // A response without an entity is allowed. Parser and stream stay null, and subclasses
            // must cope with that.
            if (contentTypeHeader == null)
            {
                parser = null;
                stream = null;
                return;
            }

            MediaType contentType = contentTypeHeader.contentType();
            // An entity without a content type is rejected with an unchecked exception, not a
            // ResponseException.
            if (contentType == null)
            {
                throw new IllegalArgumentException("Response doesn't contain content-type");
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // DAV element names are namespace-qualified, so the parser must report namespaces for
            // elements to be matched.
            factory.setNamespaceAware(true);
            XmlPullParser xmlParser = factory.newPullParser();

            // explicitly set the default charset if the server doesn't tell us anything else
            String charSet = contentType.charset();
            stream = contentTypeHeader.contentStream();
            // UTF-8 is used when the content type names no charset.
            try
            {
                xmlParser.setInput(stream, charSet == null ? "UTF-8" : charSet);
            }
            catch (XmlPullParserException e)
            {
                try
                {
                    stream.close();
                }
                catch (IOException closeException)
                {
                    e.addSuppressed(closeException);
                }
                throw e;
            }

            parser = new XmlReader(xmlParser, client);
        }
        catch (XmlPullParserException | IOException e)
        {
            // Factory and input errors from the pull parser and errors opening the body become ResponseException.
            throw new ResponseException("can not read multistatus response", e);
        }
    }


    public void close() throws IOException
    {
        if (stream != null)
        {
            stream.close();
        }
    }
}
