package org.dmfs.o.h;

import java.net.URI;

import org.dmfs.o.OptionalPart;
import org.dmfs.o.EncodedQuery;


/**
 * A URI parsed from its encoded text.
 */
public final class ParsedUri
{
    private final URI mUri;


    public ParsedUri(org.dmfs.o.b.EncodedUri uri)
    {
        mUri = URI.create(uri.toString());
    }


    /**
     * The fragment of this URI (an OAuth2 service URI holds its parameters, like the scope, there).
     */
    public OptionalPart<EncodedQuery> e()
    {
        return new OptionalPart<EncodedQuery>(mUri.getRawFragment() == null ? null : new EncodedQuery(mUri.getRawFragment()));
    }


    @Override
    public String toString()
    {
        return mUri.toASCIIString();
    }
}
