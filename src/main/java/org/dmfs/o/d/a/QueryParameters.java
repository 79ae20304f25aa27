/*
 * Turns an encoded query into decoded name and value parameters, building a new list each time
 * iterator() is called, so the parameters can be iterated more than once. A null query gives no
 * parameters.
 */
package org.dmfs.o.d.a;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.o.EncodedQuery;
import org.dmfs.o.d.Parameter;


/**
 * The parameters of a query, <code>null</code> standing for no query.
 */
public final class QueryParameters implements Iterable<Parameter>
{
    private final EncodedQuery mQuery;


    public QueryParameters(EncodedQuery query)
    {
        mQuery = query;
    }


    @Override
    public Iterator<Parameter> iterator()
    {
        List<Parameter> result = new ArrayList<Parameter>();
        if (mQuery != null)
        {
            for (String pair : mQuery.toString().split("&"))
            {
                // Only the first "=" splits a pair, so "x=1=2" gives x with value "1=2". A pair
                // without "=" is all name with an empty value, so "a=1&b" gives a = "1" and b =
                // "".
                int eq = pair.indexOf('=');
                final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                // The name and value are decoded once here, and the parameter only hands them out.
                result.add(new Parameter()
                {
                    @Override
                    public String a()
                    {
                        return name;
                    }


                    @Override
                    public CharSequence b()
                    {
                        return value;
                    }
                });
            }
        }
        return result.iterator();
    }


    private static String decode(String text)
    {
        try
        {
            // URLDecoder turns "+" into a space and "%41" into "A". It throws
            // IllegalArgumentException on a broken "%" escape, and this method lets that exception
            // pass.
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 not supported", e);
        }
    }
}
