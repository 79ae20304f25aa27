package org.dmfs.android.provider.addressbooks;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A mapping from URI names to URIs for an addressbook authority.
 */
public class AuthorityUris
{
    private final Map<String, Uri> uris = new HashMap<String, Uri>(16);

    public final String authority;


    /**
     * Creates a set of URIs.
     * 
     * @param authority
     *            The authority where the URIs belong to.
     */
    AuthorityUris(String authority)
    {
        this.authority = authority;
        uris.put(null, Uri.parse("content://" + authority));
    }


    void addPath(String key)
    {
        uris.put(key, Uri.parse("content://" + authority + "/" + key));
    }


    public Uri getUri(String key)
    {
        return uris.get(key);
    }
}
