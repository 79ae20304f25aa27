package org.dmfs.oauth2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;


/**
 * The parameters in a fragment or query of the form <code>key=value&amp;key2=value2</code>, like the fragment <code>scope=…&amp;realm=…</code> of
 * an authentication type URI.
 */
public final class FragmentParameters
{
    private final Map<String, String> mValues = new HashMap<String, String>(8);


    /**
     * Parses the given fragment, which may be <code>null</code>.
     */
    public FragmentParameters(String fragment)
    {
        if (fragment == null)
        {
            return;
        }
        for (String parameter : fragment.split("&"))
        {
            int eq = parameter.indexOf('=');
            String key = decode(eq < 0 ? parameter : parameter.substring(0, eq));
            if (!key.isEmpty() && !mValues.containsKey(key))
            {
                mValues.put(key, eq < 0 ? "" : decode(parameter.substring(eq + 1)));
            }
        }
    }


    /**
     * Returns the (first) value of the given parameter, <code>null</code> if there is none.
     */
    public String getValue(String key)
    {
        return mValues.get(key);
    }


    private static String decode(String value)
    {
        try
        {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // not encoded
            return value;
        }
    }
}
