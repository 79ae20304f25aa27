package org.dmfs.android.provider.addressbooks;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides URIs on 'typical' paths within the addressbook content provider.
 * 
 * If some of the URIs in here are not exactly what you need, construct your URI from one of the returned URIs.
 */
public final class AddressbookUris
{
    /**
     * Entries are cached per authority. Access goes through the synchronized authorityUris, since
     * HashMap isn't thread-safe.
     */
    private static Map<String, AuthorityUris> authorityCache = new HashMap<String, AuthorityUris>(4);


    /**
     * Return the {@link AuthorityUris} for a given authority.
     * 
     * @param authority
     *            The authority.
     * @return A Mapping name to uri for that authority.
     */
    private synchronized static AuthorityUris authorityUris(String authority)
    {
        AuthorityUris authorityUris = authorityCache.get(authority);
        if (authorityUris == null)
        {
            authorityUris = new AuthorityUris(authority);
            // Only "addressbooks" is registered, so getUri returns null for any other key.
            authorityUris.addPath("addressbooks");
            authorityCache.put(authority, authorityUris);
        }
        return authorityUris;
    }

    /**
     * A convenience class to get addressbooks uris.
     */
    public final static class AddressbooksUri
    {
        /**
         * Gets the addressbooks uri of the address book provider.
         * 
         * @param authority
         *            The authority of the address book provider.
         * @return The address books uri.
         */
        public static Uri addressbooksUri(String authority)
        {
            return authorityUris(authority).getUri("addressbooks");
        }
    }
}
