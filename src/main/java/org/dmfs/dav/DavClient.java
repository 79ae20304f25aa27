/*
 * Builds a WebDAV client on Apache HttpClient. The constructor wires an https scheme backed by a
 * CertificateTrustManager, turns off the library's redirect following, registers Basic and Digest
 * auth, adds gzip interceptors unless the host is excluded, and enables rate limiting for certain
 * hosts. Every request goes through execute, which enforces read-only mode, handles 401 responses
 * and follows redirects itself with a loop guard before handing the response to the method's own
 * parser. Beneath it, executeWithRetry retries network and TLS failures up to three times.
 * Principal discovery, privilege checks, display-name lookup and downloads are built from PROPFIND
 * and GET requests sent through execute.
 */
package org.dmfs.dav;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.configuration.ClientConfigurator;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.methods.DavMethod;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.parsing.CurrentUserPrincipal;
import org.dmfs.dav.parsing.CurrentUserPrivilegeSet;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.ResourceType;
import org.dmfs.dav.parsing.ResponseCallback;
import org.dmfs.dav.parsing.TextProperty;
import org.dmfs.common.function.Function;
import org.dmfs.iterators.SplitIterable;
import org.dmfs.functional.iterables.decorators.Transform;
import org.dmfs.iterators.decorators.WrappingIterable;
import org.dmfs.log.Log2;
import org.dmfs.text.tokens.TokenResolver;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webdav.DavSession;

/**
 * Base class of a WebDAV client built on the Apache HttpClient.
 */
public abstract class DavClient
{

    /**
     * HTTP method names for which acceptGzipInterceptor never adds an Accept-Encoding header.
     */
    private final static Set<String> noEncodingMethods = CertificateCodec.toSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT" });

    protected static final String[] wellKnownPaths = {"/.well-known/carddav/", "/", "/SOGo/dav/", "/groupdav.php/",
            "/.well-known/caldav/", "/dav/"};



    /**
     * One context is reused for every request, so the auth state of one exchange carries over to
     * the next, and getAuthSchemeName can read it after a request has finished.
     */
    private final HttpContext httpContext = new BasicHttpContext();
    /**
     * Tracks whether preemptiveAuthInterceptor is currently installed on httpClient; only
     * setPreemptiveAuthentication and setAuthScheme change it, and execute reads it to pick its
     * 401 branch.
     */
    private boolean preemptiveAuth = false;

    protected String serverUrl = null;
    protected boolean readOnly = true;
    /**
     * Privilege sets keyed by absolute resource URL, filled by hasResourceProperty after a
     * successful PROPFIND and never evicted in this class.
     */
    protected final Map<String, Set<String>> propertyCache = new HashMap<String, Set<String>>();
    protected final Map<String, String> headerMap = new HashMap<String, String>();
    /**
     * Location values already followed while one top-level execute call recurses through
     * redirects; cleared when that call succeeds or fails.
     */
    private final Set<String> visitedRedirects = new HashSet<String>();
    /**
     * Redirect budget shared by the recursive execute calls of one request; it is reset to 5 at
     * the same points where visitedRedirects is cleared.
     */
    private int redirectsLeft = 5;
    protected List<String> principalUrls = new ArrayList<String>();
    /**
     * Elapsed-realtime milliseconds of the last attempt; 0 means no request has been recorded, and
     * throttleRequests then does not wait.
     */
    private long lastRequestTime = 0;
    /**
     * Minimum milliseconds between attempts; 0 disables throttling entirely.
     */
    private long minRequestInterval = 0;
    /**
     * Together with password, read only by discoverPrincipal; these values are not handed to
     * httpClient's credentials provider.
     */
    private String username = null;
    private String password = null;
    /**
     * Set from inside the discoverPrincipal callback and returned by getCurrentUserPrincipal; it
     * stays null until a discovery response supplies it.
     */
    private String currentUserPrincipal = null;
    protected final DefaultHttpClient httpClient;
    /**
     * Remains null until setAuthScheme is given a factory; while it is null, enabling preemptive
     * authentication leaves preemptiveAuth false.
     */
    private HttpRequestInterceptor preemptiveAuthInterceptor;
    private CertificateTrustManager trustManager;

    public DavClient(String url)
    {
        this(url, true);
    }

    /**
     * When useGzip is true, gzip interceptors are installed unless the host matches an excluded
     * suffix; a trailing slash is added to base before it becomes baseUri.
     */
    public DavClient(String base, boolean useGzip)
    {
        SchemeRegistry schemes = new SchemeRegistry();

        try
        {
            // If building the trust manager or the socket factory throws, only http is registered;
            // the setters below that call getScheme("https") then fail with the library's
            // IllegalStateException, while the ones that call get("https") check for null.
            trustManager = new CertificateTrustManager(null);
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustManager);
            Scheme https = new Scheme("https", sslSocketFactory, 443);
            schemes.register(https);
        }
        catch (NoSuchAlgorithmException e)
        {
            // https stays unregistered
        }
        catch (KeyStoreException e)
        {
            // https stays unregistered
        }

        // common scheme for http
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Kept in a field so that setSocketTimeout and setProxy can later change the same params
        // object that the connection manager and the client read.
        HttpParams params = this.params = new BasicHttpParams();
        SingleClientConnManager conman = new SingleClientConnManager(params, schemes);

        httpClient = new DefaultHttpClient(conman, params);

        // 60 s read timeout and 30 s connect timeout, both in milliseconds; setSocketTimeout can
        // later replace the read timeout.
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        // Makes Basic and Digest encode user name and password as UTF-8.
        AuthParams.setCredentialCharset(params, "UTF-8");
        if (!base.endsWith("/"))
        {
            base += "/";
        }
        baseUri = URI.create(base);

        // Because redirects are never followed here, execute receives the 3xx response and applies
        // its own redirect budget and loop detection.
        httpClient.setRedirectHandler(new RedirectHandler()
        {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context)
            {
                // we handle redirects manually
                return false;
            }

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context)
            {
                // we handle redirects manually
                return null;
            }
        });

        // Basic uses the library factory; Digest uses DavAuthSchemeFactory.
        AuthSchemeRegistry auth = new AuthSchemeRegistry();
        auth.register("Basic", new BasicSchemeFactory());
        auth.register("Digest", new DavAuthSchemeFactory());

        // The single & evaluates both sides, which does no harm here because the host check has no
        // side effects.
        if (useGzip & !baseUri.getHost().endsWith("secureserver.net"))
        {
            httpClient.addRequestInterceptor(acceptGzipInterceptor);
            httpClient.addResponseInterceptor(gzipDecodingInterceptor);
        }

        // Installed whether or not gzip is used, so that split challenges are always seen by the
        // auth scheme selection.
        httpClient.addResponseInterceptor(authHeaderSplitter);

        httpClient.setAuthSchemes(auth);


        // For this host suffix each attempt is spaced at least 2800 ms from the previous one, and
        // preemptive authentication is requested.
        if (baseUri.getHost().endsWith("yahoo.com"))
        {
            // enable rate limiting for Yahoo
            minRequestInterval = 2800;
            // Seeding lastRequestTime with the current time means that even the first request
            // waits, because throttleRequests skips the wait only when lastRequestTime is 0.
            lastRequestTime = SystemClock.elapsedRealtime();
            Log2.info("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");

            setPreemptiveAuthentication(true);
        }
        executor = new DavSession(new DavContext());
    }

    /**
     * Replaces each {token} with resolver.resolve(token) and turns {} into a literal {. For
     * example, with x resolved to 1, "a{x}b{}c" gives "a1b{c", and an unresolved {y} stays "{y}".
     * A null template or resolver returns the template unchanged.
     */
    public static String expandTokens(String template, TokenResolver resolver)
    {
        if (resolver == null || template == null)
        {
            return template;
        }
        int length = template.length();
        StringBuilder result = new StringBuilder(length + 64);
        int end;
        int last = 0;
        while ((end = template.indexOf('{', last)) >= 0)
        {
            result.append(template.substring(last, end));

            // A { that is the last character is kept literally: last points at it, and the final
            // append copies it.
            if (end == length - 1)
            {
                last = end;
                break;
            }
            if (template.charAt(end + 1) == '}')
            {
                // replace {} by {
                result.append('{');
                last = end + 2;
                continue;
            }
            int tokenStart = end + 1;
            // Searches for the closing brace starting after the opening one, so "{abc" with no }
            // throws IllegalArgumentException.
            end = template.indexOf('}', tokenStart);
            if (end < 0)
            {
                throw new IllegalArgumentException("invalid token string '" + template + "'");
            }
            String token = template.substring(tokenStart, end);
            // The resolver is called once per token occurrence, so repeated tokens are resolved
            // repeatedly.
            String replacement = resolver.resolve(token);
            if (replacement != null)
            {
                result.append(replacement);
            }
            else
            {
                // no token found -> leave the {Token} as it was
                result.append('{');
                result.append(token);
                result.append('}');
            }
            last = end + 1;
        }
        result.append(template.substring(last));
        return result.toString();
    }

    /**
     * Example: with an interval of 2800 ms and the last attempt 1000 ms ago, it sleeps 1800 ms.
     * The timestamp is taken after sleeping, so the next attempt is measured from now.
     */
    private void throttleRequests()
    {
        if (minRequestInterval > 0 && lastRequestTime != 0)
        {
            long deltaSinceLastRequest = SystemClock.elapsedRealtime() - lastRequestTime;
            if (deltaSinceLastRequest < minRequestInterval)
            {
                Log2.info("org.dmfs.dav.Dav", "limiting connection rate!");
                SystemClock.sleep(minRequestInterval - deltaSinceLastRequest);
            }
        }
        lastRequestTime = SystemClock.elapsedRealtime();
    }

    /**
     * Tries to execute a request up to 3 times for recoverable errors.
     *
     * @param method The request to execute.
     * @return The response of the server.
     * @throws IOException
     */
    private HttpResponse executeWithRetry(DavMethod method) throws IOException
    {
        // Resetting the socket factory at the start of every call keeps a weak-cipher fallback
        // from an earlier request from carrying over to this one.
        disallowWeakCiphers();

        // count goes 3, 2, 1, giving at most three attempts. Each catch rethrows once count
        // reaches 1; otherwise the loop logs and tries again, throttling first when rate limiting
        // is on.
        for (int count = 3; ; --count)
        {
            if (minRequestInterval > 0)
            {
                throttleRequests();
            }

            IOException error;
            try
            {
                // clear list of cookies
                httpClient.getCookieStore().clear();

                // execute method
                return httpClient.execute(method, httpContext);
            }
            catch (ConnectTimeoutException e)
            {
                error = e;
                if (count <= 1)
                {
                    throw e;
                }
            }
            catch (SocketTimeoutException e)
            {
                error = e;
                if (count <= 1)
                {
                    throw e;
                }
            }
            catch (SocketException e)
            {
                error = e;
                if (count <= 1)
                {
                    Log2.error("org.dmfs.dav.Dav", "socket exception", e);
                    throw e;
                }
            }
            catch (UnknownHostException e)
            {
                error = e;
                if (count <= 1)
                {
                    throw e;
                }
            }
            catch (HostnameMismatchException e)
            {
                // A hostname mismatch is rethrown on the first attempt, because a retry would
                // present the same certificate.
                throw e;
            }
            catch (SSLHandshakeException e)
            {
                error = e;
                if (count <= 1)
                {
                    Log2.error("org.dmfs.dav.Dav", "SSL Error", e);
                    throw e;
                }

                // A handshake failure caused by the certificate is retried unchanged. Any other
                // cause switches the https socket factory to allow weak ciphers for the remaining
                // attempts, until the next executeWithRetry call resets it.
                if (e.getCause() instanceof CertificateException)
                {
                    // certificate problem: retry without changes
                }
                else
                {
                    Scheme https = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
                    if (https != null)
                    {
                        SocketFactory sf = https.getSocketFactory();
                        if (sf instanceof SSLSocketFactory)
                        {
                            // retry with weak ciphers allowed
                            ((SSLSocketFactory) sf).setWeakCiphersAllowed(true);
                        }
                    }
                }
            }
            catch (SSLProtocolException e)
            {
                error = e;
                if (count <= 1)
                {
                    Log2.error("org.dmfs.dav.Dav", "SSL Error 2", e);
                    throw e;
                }

                if (e.getCause() instanceof CertificateException)
                {
                    // certificate problem: retry without changes
                }
                else
                {
                    Scheme https = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
                    if (https != null)
                    {
                        SocketFactory sf = https.getSocketFactory();
                        if (sf instanceof SSLSocketFactory)
                        {
                            // retry with weak ciphers allowed
                            ((SSLSocketFactory) sf).setWeakCiphersAllowed(true);
                        }
                    }
                }
            }
            catch (SSLException e)
            {
                error = e;
                // Generic SSL errors with a certificate cause abort at once. Because of count < 3,
                // weak ciphers are enabled only from the second failure on, so the first retry
                // still uses strong ciphers.
                if (count <= 1 || (e.getCause() instanceof CertificateException))
                {
                    Log2.error("org.dmfs.dav.Dav", "SSL Error 3", e);
                    throw e;
                }

                // try with weak ciphers one last time
                if (count < 3)
                {
                    Scheme https = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
                    if (https != null)
                    {
                        SocketFactory sf = https.getSocketFactory();
                        if (sf instanceof SSLSocketFactory)
                        {
                            // retry with weak ciphers allowed
                            ((SSLSocketFactory) sf).setWeakCiphersAllowed(true);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                error = e;
                if (count <= 1)
                {
                    throw e;
                }
            }

            // log and try again
            Log2.error("org.dmfs.dav.Dav", "connection error - trying again", error);
        }
    }

    /**
     * Uses get("https"), which returns null instead of throwing, so this also works when https was
     * never registered.
     */
    private void disallowWeakCiphers()
    {
        Scheme https = httpClient.getConnectionManager().getSchemeRegistry().get("https");
        if (https != null && https.getSocketFactory() instanceof SSLSocketFactory)
        {
            ((SSLSocketFactory) https.getSocketFactory()).setWeakCiphersAllowed(false);
        }
    }

    public void setSocketTimeout(int timeout)
    {
        // Only values from 1 to 9999 are accepted, and each is multiplied by 1000 (30 becomes
        // 30000 ms). Anything else is logged and the current timeout stays.
        if (timeout <= 0 || timeout >= 10 * 1000)
        {
            Log2.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + timeout);
        }
        else
        {
            HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        }
    }

    /**
     * Only stores the values for discoverPrincipal; setBasicCredentials is what installs
     * credentials on httpClient.
     */
    public void setCredentials(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    /**
     * Sets the user agent in the HttpClient
     *
     * @param useragent Useragent to use, e.g. "AppName/AppVersion (model {tokenResolver});"
     */
    public void setUserAgent(String useragent, TokenResolver tokenResolver)
    {
        if (tokenResolver != null)
        {
            // Tokens are expanded once here; the resulting string is stored as a fixed User-Agent.
            useragent = expandTokens(useragent, tokenResolver);
        }
        HttpProtocolParams.setUserAgent(httpClient.getParams(), useragent);
    }

    /**
     * Sets a Key Store for use with the HttpClient
     *
     * @param keystore Key Store to use
     */
    public void setKeyStore(KeyStore keystore)
    {
        // Fails if https is not registered. Exceptions from the socket factory are printed and not
        // passed to the caller.
        SocketFactory sf = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (sf instanceof SSLSocketFactory)
        {
            try
            {
                ((SSLSocketFactory) sf).setKeyStore(keystore);
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (KeyStoreException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void addTrustedCertificate(X509Certificate certificate)
    {
        Scheme https = httpClient.getConnectionManager().getSchemeRegistry().get("https");
        if (https != null)
        {
            SocketFactory sf = https.getSocketFactory();
            ((SSLSocketFactory) sf).getTrustManager().addTrustedCertificate(certificate);
        }
    }


    /**
     * Sets an explicit proxy for the HttpClient
     *
     * @param proxy Proxy to use, or <code>null</code> to use default proxy (Java only)
     */
    public void setProxy(HttpHost proxy)
    {
        if (proxy != null)
        {
            Log2.info("org.dmfs.dav.Dav", "using proxy: " + proxy.getHostName() + ":" + proxy.getPort());
        }
        // Passing null clears any explicit default proxy in the shared params.
        ConnRouteParams.setDefaultProxy(params, proxy);
    }

    /**
     * Additional RequestInterceptor's which will get called when executing a request This is mainly used to implement security policies like scanning for credentials
     *
     * @param interceptor The RequestInterceptor.
     */
    public void addRequestInterceptor(HttpRequestInterceptor interceptor)
    {
        httpClient.addRequestInterceptor(interceptor);
        if (interceptor instanceof ServerSettings)
        {
            // the key and certificate chain of the account's client certificate, if it has one, for the TLS handshake
            SocketFactory sf = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
            ((SSLSocketFactory) sf).initKeyManagers(((ServerSettings) interceptor).getKeyStore());
        }
    }

    /**
     * Modifies the AuthScheme used to authenticate against the server.
     *
     * @param schemeFactory The AuthSchemeFactory which provides the scheme handling
     * @param preemptive    whether to use preemptive authentication.
     */
    public void setAuthScheme(AuthSchemeFactory schemeFactory, boolean preemptive)
    {
        // The interceptor is removed and the flag cleared first; without this,
        // setPreemptiveAuthentication would return early when the flag is already true, and the
        // new factory's interceptor would never be installed.
        httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
        preemptiveAuth = false;

        // A null factory leaves no interceptor, so preemptive authentication stays off whatever
        // preemptive says.
        preemptiveAuthInterceptor = schemeFactory != null ? new PreemptiveAuthInterceptor(schemeFactory) : null;
        setPreemptiveAuthentication(preemptive && schemeFactory != null);
    }

    /**
     * Add a custom X509HostnameVerifier
     *
     * @param hostnameVerifier A custom X509HostnameVerifier such as DavCompatHostnameVerifier
     */
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
    {
        SocketFactory sf = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (sf instanceof SSLSocketFactory)
        {
            ((SSLSocketFactory) sf).setHostnameVerifier(hostnameVerifier);
        }
    }

    /**
     * Calls a ClientConfigurator to configure the client directly.
     *
     * @param configurator The configurator to use
     */
    public void configureClient(ClientConfigurator<AbstractHttpClient> configurator)
    {
        configurator.configure(httpClient);
    }

    /**
     * Execute a http method. The result of the request will be saved in the method instance.
     *
     * @param method The method to be executed.
     * @returns <code>true</code> upon success
     */
    public boolean execute(DavMethod method)
    {
        try
        {
            // Methods that report processesBody() are refused before any network traffic until
            // allowWrite is called; the DavException is rethrown unchecked by the catch below.
            if (readOnly && method.processesBody())
            {
                throw new DavException("dav client is set to read only");
            }

            // execute method
            HttpResponse response = executeWithRetry(method);

            int statusCode = response.getStatusLine().getStatusCode();
            // 401 handling: unless the reason phrase contains "Not Found", a DavWrappedException
            // is thrown. Only for a 401 whose phrase does contain it does the code fall through to
            // the next two branches, which depend on whether preemptive authentication is already
            // on.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED && !response.getStatusLine().getReasonPhrase().contains("Not Found"))
            {
                // consume content
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    entity.consumeContent();
                }

                throw new DavWrappedException();
            }
            else if (statusCode == HttpStatus.SC_UNAUTHORIZED && !preemptiveAuth)
            {
                // consume content
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    entity.consumeContent();
                }

                // The body is consumed first so that the single connection managed by
                // SingleClientConnManager is released before the retry below.
                Log2.error("org.dmfs.dav.Dav", "CommuniGate Pro authentication Bug triggered - using preemptive authentication");

                setPreemptiveAuthentication(true);
                // If no preemptive interceptor exists, the flag stays false and false is returned
                // here; without this check, execute would recurse on the same 401 without end.
                if (!preemptiveAuth)
                {
                    return false;
                }
                return execute(method);
            }
            else if (statusCode == HttpStatus.SC_UNAUTHORIZED && preemptiveAuth)
            {
                // consume content
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    entity.consumeContent();
                }
                // Preemptive credentials were already sent and still rejected, so the request
                // fails without a retry.
                return false;
            }

            // follow redirection, prevent redirection loops
            if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER
                    || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT)
            {
                // Post-decrement: the checks see 5, 4, 3, 2 and 1, so five redirects are followed
                // and the sixth throws.
                if (redirectsLeft-- <= 0)
                {
                    throw new ClientProtocolException("too many redirects");
                }

                String location = response.getFirstHeader("Location").getValue();
                // The raw Location value is compared, so the same target written differently
                // (relative versus absolute) counts as a new one.
                if (visitedRedirects.contains(location))
                {
                    throw new ClientProtocolException("redirect loop detected");
                }
                else
                {
                    visitedRedirects.add(location);

                    // consume content
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                    {
                        entity.consumeContent();
                    }

                    // resolve new location relative to current URL
                    method.setURI(method.getURI().resolve(location));

                    Log2.debug("org.dmfs.dav.Dav", "following redirect to " + method.getURI().toString());

                    // The recursive call keeps the shared redirect counters, so the budget and
                    // visited set cover the whole chain.
                    return execute(method);
                }
            }

            // reset redirect tracking
            redirectsLeft = 5;
            // Reset only once a non-redirect response arrives, so the next top-level request
            // starts with a fresh budget.
            visitedRedirects.clear();

            // parse response body
            return method.handleResponse(response);
        }
        catch (Throwable e)
        {
            // Counters are reset on every failure as well; the throwable is then rethrown
            // unchanged, with checked exceptions passing through without a throws clause.
            redirectsLeft = 5;
            visitedRedirects.clear();
            throw sneakyThrow(e);
        }
    }

    /**
     * Shortcut method for setting the AuthScheme to Basic Authentication.
     *
     * @param name User name as specified by the AuthScheme being used
     * @param pass Password as specified by the AuthScheme being used
     */
    public void setBasicCredentials(String name, String pass)
    {
        // One set of credentials is offered to any host, port and realm, replacing whatever
        // provider was set before.
        CredentialsProvider cp = new BasicCredentialsProvider();
        cp.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(name, pass));
        httpClient.setCredentialsProvider(cp);
    }

    /**
     * Skip the system's trust store: trust only the custom key store and accepted certificates.
     *
     * @param skipSystemTrustStore <code>true</code> to skip the system's trust store, <code>false</code> to use it
     */
    public void setSkipSystemTrustStore(boolean skipSystemTrustStore)
    {
        SocketFactory sf = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (sf instanceof SSLSocketFactory)
        {
            ((SSLSocketFactory) sf).setSkipSystemTrustStore(skipSystemTrustStore);
        }
    }

    /**
     * Tries the given paths (or the well known paths if <code>null</code>) until principals are found.
     * Returns the found principals, or an empty set if no principal could be found.
     *
     * @return Set<String>
     */
    public Set<String> findPrincipals(List<String> pathsToTry)
    {
        if (pathsToTry == null)
        {
            // Arrays.asList gives a fixed-size view of the static array; it is only iterated here.
            pathsToTry = Arrays.asList(wellKnownPaths);
        }

        for (String path : pathsToTry)
        {
            try
            {
                Set<String> principals = discoverPrincipal(path);
                // The first path that yields a non-empty set wins and replaces principalUrls.
                // Paths that return null or an empty set, or that get no HTTP response, move on to
                // the next path; any other exception ends the search.
                if (principals != null && principals.size() > 0)
                {
                    principalUrls.clear();
                    principalUrls.addAll(principals);
                    return principals;
                }
            }
            catch (NoHttpResponseException e)
            {
                // try the next path
            }
        }

        // The returned empty set is immutable.
        return Collections.emptySet();
    }

    /**
     * Enables or disables preemptive authentication for each request.
     *
     * @param enabled <code>true</code>: each request will include an <em>Authorization:</em> header; <code>false<code>:
     *                requests will be sent without credentials and only on HTTP 401 the request will be repeated including an <em>Authorization:</em> header
     */
    public void setPreemptiveAuthentication(boolean enabled)
    {
        // Returns early when nothing would change, which also keeps the same interceptor from
        // being added twice.
        if (enabled == preemptiveAuth)
        {
            return;
        }

        if (enabled && preemptiveAuthInterceptor != null)
        {
            // Index 0 puts the interceptor ahead of all others, including any added later through
            // addRequestInterceptor at the end of the list.
            httpClient.addRequestInterceptor(preemptiveAuthInterceptor, 0);
            preemptiveAuth = true;

            Log2.info("org.dmfs.dav.Dav", "enabling preemptive Authentication");
        }
        else if (!enabled)
        {
            httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
            preemptiveAuth = false;
        }
    }

    /**
     * Checks whether the current user has a specific privilege on a resource.
     *
     * @param resourceName: the resource name
     * @param property:     the privilege as a String
     * @return <code>true</code>: the resource supports this feature, <code>false</code>: the resource does not support this feature
     */
    public boolean hasResourceProperty(String resourceName, String property)
    {
        String absolutePath = baseUri.resolve(resourceName).toString();
        if (propertyCache.containsKey(absolutePath))
        {
            return propertyCache.get(absolutePath).contains(property);
        }

        PropFindMethod properties = new PropFindMethod(absolutePath);
        properties.setDepth(0);  // no need to delve deeper

        CurrentUserPrivilegeSet cups = (CurrentUserPrivilegeSet) DavProperty.createDefault(CurrentUserPrivilegeSet.elementName());
        properties.addProperty(cups);

        // A failed PROPFIND is not cached, so the next call for the same resource asks the server
        // again.
        if (!execute(properties))
        {
            return false;
        }

        // The whole privilege set is cached, so later questions about other privileges of this
        // resource need no request.
        Set<String> permissions = cups.getPrivileges();
        propertyCache.put(absolutePath, permissions);
        return permissions.contains(property);
    }

    /**
     * Checks whether the server supports a specific feature.
     *
     * @param property The privilege as a String
     * @return <code>true</code>: the resource supports this feature, <code>false</code>: the resource does not support this feature
     */
    public boolean hasServerFeature(String property)
    {
        return hasResourceProperty("", property);
    }

    /**
     * Tries to find the current user principal at the given path.
     *
     * @param url The path to query, relative to the base URI.
     * @return The principals found, or <code>null</code> if the current user principal could not be located.
     * @throws NoHttpResponseException if the server did not respond
     */
    public Set<String> discoverPrincipal(String url) throws NoHttpResponseException
    {
        // Asks for current-user-principal and resourcetype with Depth 0, so only the resource at
        // url itself is described.
        final PropFindMethod properties = new PropFindMethod(baseUri.resolve(url));
        Log2.debug("org.dmfs.dav.Dav", "get principal " + url);
        properties.setDepth(0);
        final CurrentUserPrincipal principal = (CurrentUserPrincipal) DavProperty.create(CurrentUserPrincipal.elementName(), "DAV:");
        properties.addProperty(principal);
        properties.addProperty((ResourceType) DavProperty.create(ResourceType.elementName(), "DAV:"));
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            properties.addProperty((TextProperty) DavProperty.create(username, password));
        }

        final Set<String> principals = new HashSet<String>();

        // Invoked for each response in the PROPFIND result and collects principal URLs into the
        // shared principals set.
        properties.setResultHandler(new ResponseCallback()
        {
            @Override
            public boolean gotResponse(DavResponse multiStaus)
            {
                CurrentUserPrincipal p = (CurrentUserPrincipal) multiStaus.getProperty("current-user-principal", "DAV:");
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
                {
                    TextProperty tmp = (TextProperty) multiStaus.getProperty(username, password);
                    if (tmp != null)
                    {
                        currentUserPrincipal = tmp.getValue();
                    }
                }

                // Without a usable current-user-principal, the response's own href is taken if it
                // is a principal resource and nothing has been found yet; returning false marks
                // the response as not matching.
                if (p == null || p.isUnauthenticated())
                {
                    // this is not the response we were looking for...
                    ResourceType resourceType = (ResourceType) multiStaus.getProperty("resourcetype", "DAV:");
                    if (principals.size() == 0 && resourceType != null && resourceType.hasType("DAV::principal"))
                    {
                        String uriString = multiStaus.getHref().toString();
                        // Skips an href that is already present with or without a trailing slash,
                        // so /p/ and /p are not both added.
                        if (uriString != null && !principals.contains(uriString)
                                && !principals.contains(uriString.substring(0, uriString.length() - 1))
                                && !principals.contains(uriString + "/"))
                        {
                            Log2.info("org.dmfs.dav.Dav", "found principal " + uriString);
                            principals.add(uriString);
                        }
                    }
                    return false;
                }

                URI responseURI = multiStaus.getHref();
                for (String href : p.getHrefs())
                {
                    Log2.info("org.dmfs.dav.Dav", "found principal: " + href);
                    principals.add(responseURI.resolve(href).toASCIIString());
                }

                ResourceType resourceType = (ResourceType) multiStaus.getProperty("resourcetype", "DAV:");
                // Falls back to the response's own href only when current-user-principal listed no
                // hrefs.
                if (principals.size() == 0 && resourceType != null && resourceType.hasType("DAV::principal"))
                {
                    String uriString = responseURI.toString();
                    if (uriString != null && !principals.contains(uriString)
                            && !principals.contains(uriString.substring(0, uriString.length() - 1))
                            && !principals.contains(uriString + "/"))
                    {
                        Log2.info("org.dmfs.dav.Dav", "found principal " + uriString);
                        principals.add(uriString);
                    }
                }
                return true;
            }
        });

        // An unauthenticated principal on a successful request triggers one repeat with preemptive
        // authentication, provided an interceptor is available.
        if (execute(properties))
        {
            // if unauthenticated, try again with preemptive authentication
            if (principal.isUnauthenticated())
            {
                Log2.info("org.dmfs.dav.Dav", "got 'unauthenticated' response, trying preemptive authentication");
                setPreemptiveAuthentication(true);
                // null is returned only when the repeat fails and the principal is no longer
                // marked unauthenticated; otherwise the collected set is returned, which may be
                // empty.
                if (!execute(properties) && !principal.isUnauthenticated())
                {
                    return null;
                }
            }
            return principals;
        }
        Log2.debug("org.dmfs.dav.Dav", "could not locate current user principal at " + url);
        return null;
    }

    public byte[] fetchResource(String remote) throws DavWrappedException, DavException
    {
        try
        {
            GetMethod getMethod = new GetMethod(remote);
            if (execute(getMethod))
            {
                HttpEntity entity = getMethod.getEntity();
                if (entity != null)
                {
                    InputStream content = entity.getContent();
                    ByteArrayOutputStream bucket = new ByteArrayOutputStream();
                    // Copies the body in 16 KiB chunks into memory, so the whole resource is held
                    // as one array.
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    try
                    {
                        while ((read = content.read(buffer, 0, 16 * 1024)) != -1)
                        {
                            bucket.write(buffer, 0, read);
                        }
                        bucket.flush();
                    }
                    finally
                    {
                        // Closed in finally so that the stream and connection are released even
                        // when a read fails.
                        content.close();
                    }
                    return bucket.toByteArray();
                }
            }
            // null covers both a failed request and a success without an entity.
            return null;
        }
        catch (Throwable e)
        {
            // Rethrows any failure unchanged, including the unchecked exceptions thrown by
            // execute.
            throw sneakyThrow(e);
        }
    }

    /**
     * After the client has been configured, this can be called to allow write access to the server.
     */
    public void allowWrite()
    {
        readOnly = false;
    }

    /**
     * Returns the AuthScheme name which was used to authenticate with WebDAV server.
     *
     * @return The AuthScheme
     */
    public String getAuthSchemeName()
    {
        // Reads the target auth state that HttpClient stores in the shared context; null before
        // any challenge has been answered.
        AuthState state = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
        if (state != null)
        {
            AuthScheme scheme = state.getAuthScheme();
            if (scheme != null)
            {
                return scheme.getSchemeName();
            }
        }
        return null;
    }

    /**
     * Returns the current user principal found during principal discovery.
     *
     * @return The current user principal
     */
    public String getCurrentUserPrincipal()
    {
        return currentUserPrincipal;
    }

    public List<String> getPrincipalUrls()
    {
        return principalUrls;
    }

    /**
     * Returns the display name of the root collection (may be used as account name)
     *
     * @return The display name from the server or <code>null</code> if name couldn't be determined
     */
    public String getDisplayName()
    {
        // Depth 0 PROPFIND on baseUri itself; the name comes from the displayname property filled
        // in while the response is parsed.
        final PropFindMethod discover = new PropFindMethod(baseUri);
        final TextProperty nameProperty = new TextProperty("displayname");
        discover.setDepth(0);
        discover.addProperty(nameProperty);
        if (execute(discover))
        {
            return nameProperty.getValue();
        }
        else
        {
            return null;
        }
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    /**
     * Shutdown this client and all associated resources, like connections.
     */
    public void shutdown2()
    {
        // Closes the connections held by the connection manager.
        httpClient.getConnectionManager().shutdown();
    }

    public void close2()
    {
        // nothing to do
    }

    /**
     * Rethrows any exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets callers infer T as RuntimeException, so checked exceptions leave
        // without a throws clause. Writing "throw sneakyThrow(e)" tells the compiler that the call
        // never completes normally.
        throw (T) thrown;
    }

    /**
     * Presents a gzip-encoded body as plain data by decompressing it on read.
     */
    private static class GzipEntity extends HttpEntityWrapper
    {
        public GzipEntity(HttpEntity wrapped)
        {
            super(wrapped);
        }

        @Override
        public InputStream getContent()
        {
            try
            {
                // Each call opens a new GZIPInputStream over the wrapped content. Its constructor
                // reads the gzip header, so a body that is not gzip fails here, and the
                // IOException is rethrown unchecked.
                return new GZIPInputStream(wrappedEntity.getContent());
            }
            catch (Throwable e)
            {
                throw sneakyThrow(e);
            }
        }

        @Override
        public long getContentLength()
        {
            return -1; // length of ungzipped content is not known
        }
    }


    /**
     * Instance field initializers run before the constructor body, so this interceptor and the two
     * below already exist when the constructor registers them.
     */
    HttpRequestInterceptor acceptGzipInterceptor = new HttpRequestInterceptor()
    {

        @Override
        public void process(final HttpRequest request, final HttpContext context)
        {
            // A header the caller already set is kept; gzip is only requested for methods outside
            // noEncodingMethods.
            if (!request.containsHeader("Accept-Encoding") && !noEncodingMethods.contains(request.getRequestLine().getMethod()))
            {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };

    HttpResponseInterceptor gzipDecodingInterceptor = new HttpResponseInterceptor()
    {

        @Override
        public void process(HttpResponse response, HttpContext context)
        {

            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null)
                {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs)
                    {
                        // Wraps at most once and then returns, so an entity that lists gzip twice
                        // is not decompressed twice.
                        if (codec.getName().equalsIgnoreCase("gzip"))
                        {
                            response.setEntity(new GzipEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Splits a “WWW-Authenticate” header that contains several comma-separated challenges into separate “WWW-Authenticate” headers.
     */
    HttpResponseInterceptor authHeaderSplitter = new HttpResponseInterceptor()
    {

        @Override
        public void process(HttpResponse response, HttpContext context)
        {
            // getHeaders returns an array, so removing headers inside the loop does not affect the
            // iteration.
            for (Header h : response.getHeaders("WWW-Authenticate"))
            {
                if (h.getValue().contains(","))
                {
                    response.removeHeader(h);
                    // The value is split at commas and passed through FoldedHeaderIterable. Each
                    // resulting piece is trimmed and added as its own WWW-Authenticate header
                    // after the remaining ones.
                    for (Iterator iterator = new Transform<>(
                            new Function()
                            {

                                public Header toHeader(CharSequence input)
                                {
                                    return new BasicHeader("WWW-Authenticate", input.toString().trim());
                                }

                                @Override
                                public Object value(Object input)
                                {
                                    return toHeader((CharSequence) input);
                                }
                            }, new FoldedHeaderIterable(new WrappingIterable<>(new SplitIterable(h.getValue(), ',')))).iterator(); iterator.hasNext(); )
                    {
                        Header single = (Header) iterator.next();
                        response.addHeader(single);
                    }
                }
            }

        }
    };

    /**
     * The URI to the base of CalDav access, which might be the discovered CalDav principal, or the client configured initial URL passed to the factory object.
     */
    protected URI baseUri;

    protected DavSession executor;

    /**
     * Set in the constructor and handed to both the connection manager and the client, so later
     * changes reach both of them.
     */
    private HttpParams params;



}
