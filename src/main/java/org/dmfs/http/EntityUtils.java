package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;


/**
 * Helpers for {@link HttpResponseEntity}s.
 */
public final class EntityUtils
{
    private EntityUtils()
    {
    }


    /**
     * Returns whether the entity has the given media type (parameters aside).
     */
    public static boolean hasContentType(HttpResponseEntity entity, MediaType mediaType)
    {
        return MediaTypeMatcher.matches(entity, mediaType);
    }


    /**
     * Reads the entity to its end and closes it, so the connection can be reused.
     */
    public static void consume(HttpResponseEntity entity)
    {
        if (entity == null)
        {
            return;
        }
        try
        {
            InputStream in = entity.contentStream();
            if (in != null)
            {
                try
                {
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) >= 0)
                        ;
                }
                finally
                {
                    in.close();
                }
            }
        }
        catch (IOException e)
        {
            // the body is dropped anyway, a broken connection is not reused by the client
        }
    }
}
