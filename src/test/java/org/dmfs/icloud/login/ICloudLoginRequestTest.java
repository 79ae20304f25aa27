/*
 * Sends the iCloud sign-in request to a loopback JDK HttpServer and checks what goes over the wire
 * and how answers map to results or exceptions. The server records each request's headers and body
 * and answers with whatever status and body the running test last set. The cases cover the plain
 * Apache executor, a chained connector reached through a 307 redirect, credential filtering, error
 * statuses, a response size limit and an unreachable port.
 */
package org.dmfs.icloud.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.apachehttp.ApacheExecutorBuilder;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.httpclient.ExecutionPolicy;
import org.dmfs.httpclient.exceptions.HttpProtocolError;
import org.dmfs.httpclient.exceptions.HttpRequestException;
import org.dmfs.httpclient.requests.SizeLimitedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;


/**
 * The iCloud sign-in probe sent through the Apache executor to a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudLoginRequestTest
{
    /**
     * Fixed credentials; the test expects both values in the posted JSON, and they back the Basic
     * header expected when the filter lets credentials through.
     */
    private final UserCredentials mCredentials = new UserCredentials()
    {
        @Override
        public CharSequence a()
        {
            return "jane@example.com";
        }


        @Override
        public CharSequence b()
        {
            return "secret";
        }
    };

    /**
     * Both lists are filled by the server's handler thread, one entry per request, and read by the
     * tests afterwards.
     */
    private final List<String> mRequests = new ArrayList<>();
    private final List<String> mAuthorizations = new ArrayList<>();
    private HttpServer mServer;
    /**
     * Set by each test before it executes a request; the handler reads them on every request, so
     * changing them between calls changes the next answer.
     */
    private int mStatus;
    private String mBody;
    private ApacheExecutor mExecutor;


    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which uri() reads back from the bound address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 307 with a relative Location pointing at the sign-in path and no body (length
        // -1), so only a client that follows the redirect reaches the recording handler.
        mServer.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/appleauth/auth/signin");
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        // The root context catches every other path, the sign-in path included.
        mServer.createContext("/", exchange -> {
            // getFirst returns null for a missing header, so the list holds null for a request
            // sent without credentials.
            mAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            try (InputStream in = exchange.getRequestBody())
            {
                // Joins method, User-Agent, Accept, Content-Type and body with single spaces; a
                // missing header shows up as the word null.
                mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("Accept") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            // Passing the byte count sends a fixed Content-Length, which the size-limit case
            // relies on.
            exchange.sendResponseHeaders(mStatus, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        mServer.start();
        mExecutor = new ApacheExecutorBuilder().build();
    }


    @After
    public void tearDown()
    {
        mServer.stop(0);
    }


    private URI uri()
    {
        return URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + "/appleauth/auth/signin");
    }


    @Test
    public void testSignInPostsCredentialsAndReturnsAuthType() throws Exception
    {
        mStatus = 200;
        mBody = "{\"authType\":\"non-sa\"}";
        // The executor returns the authType field of the JSON answer.
        assertEquals("non-sa", mExecutor.execute(uri(), new ICloudLoginRequest(mCredentials), ExecutionPolicy.defaultPolicy()));

        String request = mRequests.get(0);
        // Everything before the first brace: the Apache executor sends no User-Agent, hence null,
        // and the trailing space separates the headers from the JSON body.
        assertEquals("POST null application/json application/json; charset=UTF-8 ", request.substring(0, request.indexOf('{')));
        JSONObject json = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals("jane@example.com", json.getString("accountName"));
        assertEquals("secret", json.getString("password"));
        // The request asks not to be remembered and sends an empty trust token list.
        assertFalse(json.getBoolean("rememberMe"));
        assertEquals(0, json.getJSONArray("trustTokens").length());

        // the "needs a second factor" answer carries the authType as well
        mStatus = 409;
        mBody = "{\"authType\":\"hsa2\"}";
        assertEquals("hsa2", mExecutor.execute(uri(), new ICloudLoginRequest(mCredentials), ExecutionPolicy.defaultPolicy()));
    }


    @Test
    public void testSignInThroughTheConnectorChain() throws Exception
    {
        // built as ICloudAuthCheckService and TalteVelApiService build it: timeouts, redirects, retries, product token
        org.dmfs.g.a.c_2 connector = new org.dmfs.g.f.c.RetryingExecutor(
            new org.dmfs.g.f.e.a_2(
                new org.dmfs.g.f.d.b_2(new org.dmfs.g.h.a_2(new org.dmfs.g.h.a.a.a_2(new org.dmfs.g.h.a.a_2(), 10000, 10000)), new org.dmfs.g.f.d.a.a_2(3)),
                new org.dmfs.g.n.t("org.example.app", "42")),
            new org.dmfs.g.f.c.a.RetryPolicy(new org.dmfs.g.f.c.a.AttemptLimit(5)));
        mStatus = 200;
        mBody = "{\"authType\":\"sa\"}";
        // Aimed at /moved, so the answer is only reached if the chain follows the 307 to the
        // sign-in path.
        assertEquals("sa", connector.a(URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + "/moved"), new ICloudLoginRequest(mCredentials)));
        // The User-Agent field starts with the two strings handed to the chain above, joined by a
        // slash.
        assertTrue(mRequests.get(0).startsWith("POST org.example.app/42 application/json"));
    }


    @Test
    public void testCredentialsAreSentOnlyWhereTheFilterAllows() throws Exception
    {
        mStatus = 401;
        mBody = "{}";
        // Every request gets 401, so each filter run ends in UnauthorizedException.
        org.dmfs.g.a.c_2 base = new org.dmfs.g.h.a_2(new org.dmfs.g.h.a.a_2());
        // ICloudUrlFilter keeps the credentials from anything but https://*.icloud.com
        for (org.dmfs.g.f.a.UrlFilter filter : new org.dmfs.g.f.a.UrlFilter[] { new org.dmfs.icloud.ICloudUrlFilter(), request -> true })
        {
            try
            {
                new org.dmfs.g.f.a.AuthenticatingExecutor(base, new org.dmfs.g.f.a.i.BasicAuthenticator(new org.dmfs.g.f.a.h.ScopedCredentials<>(filter, mCredentials))).a(uri(),
                    new ICloudLoginRequest(mCredentials));
                fail("401 accepted");
            }
            catch (UnauthorizedException e)
            {
                // rejected in the end
            }
        }
        // Exactly two requests reached the server: the one under ICloudUrlFilter carried no
        // Authorization header, and the one under the accept-all filter carried Basic credentials.
        assertEquals(Arrays.asList(null, "Basic amFuZUBleGFtcGxlLmNvbTpzZWNyZXQ="), mAuthorizations);
    }


    @Test
    public void testErrorStatuses() throws Exception
    {
        mBody = "{}";
        mStatus = 401;
        try
        {
            mExecutor.execute(uri(), new ICloudLoginRequest(mCredentials), ExecutionPolicy.defaultPolicy());
            fail("401 accepted");
        }
        catch (UnauthorizedException e)
        {
            // rejected credentials, the caller tries the second factor
        }

        // A status with no special meaning surfaces as HttpProtocolError carrying the status code.
        mStatus = 503;
        try
        {
            mExecutor.execute(uri(), new ICloudLoginRequest(mCredentials), ExecutionPolicy.defaultPolicy());
            fail("503 accepted");
        }
        catch (HttpProtocolError e)
        {
            assertEquals(503, e.status());
        }
    }


    @Test(expected = HttpRequestException.class)
    public void testSizeLimitedResponse() throws Exception
    {
        mStatus = 200;
        // The padding is 200 x characters, making the body 230 bytes, well over the 100-byte limit
        // below.
        mBody = "{\"authType\":\"sa\",\"padding\":\"" + new String(new char[200]).replace('\0', 'x') + "\"}";
        mExecutor.execute(uri(), new SizeLimitedRequest<>(new ICloudLoginRequest(mCredentials), 100), ExecutionPolicy.defaultPolicy());
    }


    @Test(expected = HttpRequestException.class)
    public void testUnreachableHost() throws Exception
    {
        int port;
        // Binding and closing a socket yields a free port with nothing listening on it, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        mExecutor.execute(URI.create("http://127.0.0.1:" + port + "/"), new ICloudLoginRequest(mCredentials), ExecutionPolicy.defaultPolicy());
    }
}
