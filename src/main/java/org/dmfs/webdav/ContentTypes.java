package org.dmfs.webdav;

import org.dmfs.http.MediaType;

/**
 * Shared media type constants. Both carry an explicit utf-8 charset parameter, which request
 * bodies read when choosing the output encoding.
 */
public final class ContentTypes
{
    /**
     * A constant for application/xml; charset="utf-8".
     */
    public final static MediaType APPLICATION_XML = new MediaType("application/xml",
            MediaType.charsetParameter("utf-8"));

    /**
     * A constant for text/xml; charset="utf-8".
     */
    public final static MediaType TEXT_XML = new MediaType("text/xml",
            MediaType.charsetParameter("utf-8"));

}
