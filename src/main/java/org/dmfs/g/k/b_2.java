package org.dmfs.g.k;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.MediaType;


/**
 * Reads the body of a response as text, in the charset of its content type (UTF-8 if none is given).
 */
public final class b_2
{
    /**
     * Returns the body of the response as a String, an empty one if there is no body.
     */
    public String a(HttpResponse response) throws IOException
    {
        HttpResponseEntity entity = response.responseEntity();
        InputStream in = entity == null ? null : entity.contentStream();
        if (in == null)
        {
            return "";
        }
        MediaType contentType = entity.contentType();
        try (Reader reader = new InputStreamReader(in, contentType == null ? "UTF-8" : contentType.charsetOrDefault("UTF-8")))
        {
            StringBuilder result = new StringBuilder(1024);
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) >= 0)
            {
                result.append(buffer, 0, count);
            }
            return result.toString();
        }
    }
}
