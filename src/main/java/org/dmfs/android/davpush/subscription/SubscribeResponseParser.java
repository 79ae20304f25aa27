/*
 * Decodes an XML response body into the set of invalid topics by pulling it through the
 * PushElements context, where a subscription-error root yields a Set of topic names. A missing
 * entity, stream or content type ends in a ProtocolException, and so do XML errors. Once the
 * stream has been obtained, it is closed on every path.
 */
package org.dmfs.android.davpush.subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.MediaType;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.parser.ParserContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A response parser for a subscription-error.
 * 
 */
public class SubscribeResponseParser implements HttpResponseHandler<Set<String>>
{

    public Set<String> parse(HttpResponse response) throws IOException, ProtocolException
    {

        HttpResponseEntity entity = response.responseEntity();
        if (entity == null)
        {
            throw new ProtocolException("did not receive any content");
        }
        InputStream content = entity.contentStream();
        if (content == null)
        {
            throw new ProtocolException("did not receive any content");
        }

        try
        {
            MediaType contentType = entity.contentType();
            // This check sits inside the try, so the finally block still closes the stream.
            if (contentType == null)
            {
                throw new ProtocolException("response didn't contain a content-type");
            }
            // Example: a content type of application/xml without a charset parameter reads the
            // body as UTF-8.
            String encoding = contentType.charsetOrDefault("UTF-8");
            InputStreamReader reader = new InputStreamReader(content, encoding);

            BufferedReader bufferedReader = new BufferedReader(reader);

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness is needed because every element is matched by namespace and
            // local name.
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(bufferedReader);
            XmlObjectPull parserAdapter = new XmlObjectPull(parser);
            parserAdapter.useContext(PushElements.namespace);

            // Each response gets a fresh ParserContext, and the result is what the root element's
            // builder returns: a Set for subscription-error.
            return parserAdapter.pull(null, null, new ParserContext());
        }
        catch (XmlPullParserException e)
        {
            throw new ProtocolException("error while parsing xml", e);
        }
        catch (ParserException e)
        {
            throw new ProtocolException("error while parsing xml", e);
        }
        finally
        {
            content.close();
        }

    }


    /**
     * The parser has no fields, so one instance can handle any number of responses.
     */
    @Override
    public Set<String> handleResponse(HttpResponse response) throws IOException, ProtocolException
    {
        return parse(response);
    }

}
