package org.dmfs.http;

import java.util.HashMap;
import java.util.Map;


/**
 * An HTTP method, identified by its verb. Methods created with {@link #newMethod(String)} are registered, so {@link #get(String)} returns the same
 * instance for the same verb.
 */
public final class HttpMethod
{
    private final static Map<String, HttpMethod> METHODS = new HashMap<String, HttpMethod>(16);

    public final static HttpMethod GET = newMethod("GET");
    public final static HttpMethod HEAD = newMethod("HEAD");
    public final static HttpMethod POST = newMethod("POST");
    public final static HttpMethod PUT = newMethod("PUT");
    public final static HttpMethod DELETE = newMethod("DELETE");
    public final static HttpMethod OPTIONS = newMethod("OPTIONS");

    /**
     * The verb of this method, like "GET".
     */
    public final String verb;


    private HttpMethod(String verb)
    {
        this.verb = verb;
    }


    /**
     * Creates and registers a method with the given verb, or returns the registered one.
     */
    public static synchronized HttpMethod newMethod(String verb)
    {
        HttpMethod method = METHODS.get(verb);
        if (method == null)
        {
            method = new HttpMethod(verb);
            METHODS.put(verb, method);
        }
        return method;
    }


    /**
     * Returns the method with the given verb.
     */
    public static HttpMethod get(String verb)
    {
        return newMethod(verb);
    }


    @Override
    public String toString()
    {
        return verb;
    }
}
