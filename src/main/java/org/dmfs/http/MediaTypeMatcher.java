package org.dmfs.http;

/**
 * Matches the content type of a response against media types, ignoring their parameters.
 */
public final class MediaTypeMatcher
{
    private MediaTypeMatcher()
    {
    }


    /**
     * Returns whether the entity has one of the given media types. An entity or content type that is <code>null</code> matches none.
     */
    public static boolean matches(HttpResponseEntity entity, MediaType... mediaTypes)
    {
        MediaType contentType = entity == null ? null : entity.contentType();
        if (contentType == null)
        {
            return false;
        }
        for (MediaType mediaType : mediaTypes)
        {
            if (mediaType.type().equals(contentType.type()))
            {
                return true;
            }
        }
        return false;
    }
}
