/*
 * Auth scheme factory that gives each request its own fresh DavAuthScheme.
 */
package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

public class DavAuthSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        // A new object on each call, so no scheme state is shared between requests.
        return new DavAuthScheme();
    }

}
