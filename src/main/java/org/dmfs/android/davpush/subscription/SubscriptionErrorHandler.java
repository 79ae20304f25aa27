/*
 * Describes a subscribe POST: the body is the XML of the SubscribeRequest, and responseHandler
 * picks how to read the reply by status code. A 200 reply is drained and yields null. A 403 must
 * carry an XML body, which SubscribeResponseParser turns into invalid topics. A 404 carries JSON
 * listing them. Any other status gets no handler at all. A null result thus means that no invalid
 * topics were reported.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.http.EntityUtils;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link HttpRequest} implementation for subscribing to topics at push servers. This takes the {@link SubscribeRequest} and builds the necessary push
 * request. It returns a set of invalid topics if the server rejects the subscription.
 * 
 */
public class SubscriptionErrorHandler implements HttpRequest<Set<String>>
{
    private final SubscribeRequest request;
    /**
     * SubscribeResponseParser has no fields of its own, so this one instance serves every 403
     * response.
     */
    private final SubscribeResponseParser responseParser = new SubscribeResponseParser();


    public SubscriptionErrorHandler(SubscribeRequest request)
    {
        this.request = request;

    }


    @Override
    public HttpMethod method()
    {
        return HttpMethod.POST;
    }


    @Override
    public void updateHeaders(HttpRequestHeaders executorParams)
    {

    }


    /**
     * Builds a new body around the same request on each call.
     */
    @Override
    public HttpRequestEntity requestEntity()
    {
        return new SubscribeRequestBody(request);
    }


    @Override
    public HttpResponseHandler<Set<String>> responseHandler(HttpResponse response) throws ProtocolException
    {
        if (response.status() == 403)
        {
            HttpResponseEntity entity = response.responseEntity();
            // A 403 body must have the same media type the request is sent with. Otherwise the
            // body is consumed before throwing, so the response is not left unread.
            if (!EntityUtils.hasContentType(entity, SubscribeRequestBody.CONTENT_TYPE))
            {
                EntityUtils.consume(entity);
                throw new ProtocolException("invalid content type: " + entity.contentType());
            }
            return responseParser;
        }
        else if (response.status() == 200)
        {
            // Success carries no result: the body is read to the end and discarded, and null is
            // returned.
            return new HttpResponseHandler<Set<String>>()
            {

                public Set<String> parse(HttpResponse response) throws IOException
                {
                    HttpResponseEntity entity = response.responseEntity();
                    if (entity != null)
                    {
                        InputStream content = entity.contentStream();
                        if (content != null)
                        {
                            // Reads in 10240-byte chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[10240];
                            // just read it till the end.
                            while (content.read(buffer) > 0)
                                ;
                        }
                    }

                    return null;
                }


                @Override
                public Set<String> handleResponse(HttpResponse response) throws IOException
                {
                    return parse(response);
                }
            };
        }
        else if (response.status() == 404)
        {
            // the body is a JSON object listing the invalid topics
            return new HttpResponseHandler<Set<String>>()
            {
                public Set<String> parse(HttpResponse response) throws IOException, ProtocolException
                {
                    HttpResponseEntity entity = response.responseEntity();
                    if (entity != null)
                    {
                        InputStream content;
                        content = entity.contentStream();
                        if (content != null)
                        {
                            try
                            {
                                // No charset is given, so the platform default charset decodes the
                                // JSON.
                                InputStreamReader reader = new InputStreamReader(content);
                                StringBuilder str = new StringBuilder();
                                char[] buffer = new char[10240];
                                int size;
                                while ((size = reader.read(buffer)) > 0)
                                {
                                    str.append(buffer, 0, size);
                                }

                                // Example: {"error":{"invalid_topics":["a","b"]}} yields {a, b}. A
                                // missing error object or invalid_topics array throws
                                // JSONException, which becomes a ProtocolException.
                                JSONObject obj = new JSONObject(str.toString());
                                JSONArray array = obj.getJSONObject("error").getJSONArray("invalid_topics");
                                // A capacity of twice the entry count keeps the set below the
                                // default load factor.
                                Set<String> invalidTopics = new HashSet<String>(array.length() * 2);
                                for (int i = 0, len = array.length(); i < len; ++i)
                                {
                                    invalidTopics.add(array.getString(i));
                                }
                                return invalidTopics;
                            }
                            catch (JSONException jsonException)
                            {
                                throw new ProtocolException("can't decode JSON", jsonException);
                            }
                            finally
                            {
                                // Closes the stream whether parsing succeeded or threw.
                                if (content != null)
                                {
                                    content.close();
                                }
                            }
                        }
                    }
                    // A 404 without an entity or a stream yields null, the same as success.
                    return null;
                }

                @Override
                public Set<String> handleResponse(HttpResponse response) throws IOException, ProtocolException
                {
                    return parse(response);
                }
            };
        }

        // Any other status, such as 500, gets a null handler, and the code executing the request
        // decides what follows.
        return null;
    }
}
