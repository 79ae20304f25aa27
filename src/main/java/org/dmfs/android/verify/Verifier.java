package org.dmfs.android.verify;

import android.content.Context;

import java.net.URI;

/**
 * An interface to verify a source.
 *
 */
public interface Verifier
{


    /**
     * Verify a source.
     *
     * @param context
     *         The current Context.
     * @param source
     *         An URI specifying the source.
     * @param etag
     *         The tag to verify.
     * @return true if the source is valid, false otherwise.
     */
    boolean verify(Context context, URI source, String etag);
}
