/*
 * Runs a subscription request against an embedded JDK HttpServer on a loopback port and checks
 * both the request the server received and how the response is turned into a result. The server
 * handler records the request into mRequest and answers with whatever mStatus, mContentType and
 * mBody hold at that moment, so each test sets those three fields before calling subscribe.
 * subscribe builds an ApacheExecutor with Basic auth, a user agent and redirects, and executes a
 * SubscriptionErrorHandler around a SubscribeRequest. A successful response yields null, error
 * bodies yield the set of invalid topics, and other errors surface as exceptions.
 */
package org.dmfs.android.davpush.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.apachehttp.ApacheExecutorBuilder;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.httpclient.ExecutionPolicy;
import org.dmfs.httpclient.exceptions.HttpProtocolError;
import org.dmfs.httpclient.requests.SizeLimitedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;


/**
 * A push subscription sent as PushService sends it, to a loopback push server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionErrorHandlerTest
{
    private HttpServer mServer;
    /**
     * Written on the server's handler thread during each exchange and read by the test after
     * subscribe returns; a missing header appears as the text null.
     */
    private String mRequest;
    /**
     * The handler reads these three for every request, and mBody must be non-null or the handler
     * fails before sending a response.
     */
    private int mStatus;
    private String mContentType;
    private String mBody;


    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which subscribe reads back through getAddress;
        // backlog 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/push", exchange -> {
            try (InputStream in = exchange.getRequestBody())
            {
                mRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", mContentType);
            // A length of -1 tells HttpServer to send no body at all, while 0 would mean a chunked
            // body of unknown length, so the empty 500 body takes the -1 branch.
            exchange.sendResponseHeaders(mStatus, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        mServer.start();
    }


    @After
    public void tearDown()
    {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        mServer.stop(0);
    }


    private Set<String> subscribe() throws Exception
    {
        // configured as PushService configures it, the credentials come from the account's prepareHttpClient
        ApacheExecutorBuilder builder = new ApacheExecutorBuilder();
        builder.addAuthScheme(new BasicSchemeFactory(), true);
        // The first assertion expects this user agent at the start of the recorded request.
        builder.setUserAgent("pushservice");
        builder.setLogging(false);
        ApacheExecutor executor = builder.build();
        executor.setFollowRedirects(true);
        ((AbstractHttpClient) executor.getHttpClient()).getCredentialsProvider().setCredentials(AuthScope.ANY,
            new UsernamePasswordCredentials("jane", "secret"));
        // The response is capped at 65536 bytes; the transport URI and both topics must appear in
        // the posted body.
        return executor.execute(URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + "/push"),
            new SizeLimitedRequest<Set<String>>(new SubscriptionErrorHandler(new SubscribeRequest(new SelectedTransport(
                URI.create("https://push.example/transport"), "client-1"), new HashSet<>(Arrays.asList("topic-a", "topic-b")), 0)), 65536),
            ExecutionPolicy.defaultPolicy());
    }


    @Test
    public void testSubscriptionAndInvalidTopics() throws Exception
    {
        mStatus = 200;
        mContentType = "text/plain";
        mBody = "ok";
        // A 200 with an unrelated plain text body counts as success and gives no invalid topics.
        assertNull(subscribe());
        assertTrue(mRequest, mRequest.startsWith("POST pushservice Basic amFuZTpzZWNyZXQ= application/xml; charset=utf-8 "));
        assertTrue(mRequest, mRequest.contains("topic-a") && mRequest.contains("topic-b") && mRequest.contains("https://push.example/transport")
            && mRequest.contains("subscribe"));

        mStatus = 403;
        mContentType = "application/xml; charset=UTF-8";
        // A 403 carrying a dav-push subscription-error in XML yields exactly the topics listed in
        // it, here topic-b.
        mBody = "<subscription-error xmlns=\"urn:ietf:params:xml:ns:dav-push\"><invalid-topics><topic>topic-b</topic></invalid-topics></subscription-error>";
        assertEquals(new HashSet<>(Arrays.asList("topic-b")), subscribe());

        mStatus = 404;
        mContentType = "application/json";
        // The same error in JSON form under error.invalid_topics is also understood, giving
        // topic-a.
        mBody = "{\"error\":{\"invalid_topics\":[\"topic-a\"]}}";
        assertEquals(new HashSet<>(Arrays.asList("topic-a")), subscribe());
    }


    @Test
    public void testErrorResponses() throws Exception
    {
        // A 403 that is not a subscription error must fail as ProtocolException from the request
        // itself, not as the executor's HttpProtocolError.
        mStatus = 403;
        mContentType = "text/html";
        mBody = "<html>forbidden</html>";
        try
        {
            subscribe();
            fail("403 without a subscription-error accepted");
        }
        catch (HttpProtocolError e)
        {
            fail("403 is handled by the request");
        }
        catch (ProtocolException e)
        {
            // the content type is checked
        }

        mStatus = 500;
        // mContentType keeps text/html from the previous case; an empty 500 is not handled by the
        // request, so the executor raises HttpProtocolError carrying the status.
        mBody = "";
        try
        {
            subscribe();
            fail("500 accepted");
        }
        catch (HttpProtocolError e)
        {
            assertEquals(500, e.status());
        }
    }
}
