package org.dmfs.o.d.a;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.o.g_2;
import org.dmfs.o.d.b_2;


/**
 * The parameters of a query, <code>null</code> standing for no query.
 */
public final class c_2 implements Iterable<b_2>
{
    private final g_2 mQuery;


    public c_2(g_2 query)
    {
        mQuery = query;
    }


    @Override
    public Iterator<b_2> iterator()
    {
        List<b_2> result = new ArrayList<b_2>();
        if (mQuery != null)
        {
            for (String pair : mQuery.toString().split("&"))
            {
                int eq = pair.indexOf('=');
                final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                result.add(new b_2()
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
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 not supported", e);
        }
    }
}
