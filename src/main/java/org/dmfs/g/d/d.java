/*
 * Turns a JSONObject into UTF-8 bytes once, in the constructor. Because of this, contentLength()
 * and writeContent() always agree on the same bytes, and later changes to the JSONObject are not
 * sent.
 */
package org.dmfs.g.d;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.MediaType;
import org.json.JSONObject;


/**
 * A request body holding a {@link JSONObject}, sent as UTF-8 encoded <code>application/json</code>.
 */
public final class d implements HttpRequestEntity
{
    private final static MediaType CONTENT_TYPE = new MediaType("application/json", MediaType.charsetParameter("UTF-8"));

    private final byte[] mContent;


    public d(JSONObject json)
    {
        mContent = json.toString().getBytes(StandardCharsets.UTF_8);
    }


    @Override
    public MediaType contentType()
    {
        return CONTENT_TYPE;
    }


    @Override
    public long contentLength()
    {
        // Counts bytes, not characters: a string value "ü" adds one character but two bytes.
        return mContent.length;
    }


    @Override
    public void writeContent(OutputStream out) throws IOException
    {
        out.write(mContent);
    }
}
