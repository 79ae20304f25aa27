package org.dmfs.android.verify;

import android.content.Context;
import android.text.TextUtils;

/**
 * A factory creating a {@link Verifier}.
 *
 */
public class VerifierFactory
{


    /**
     * Creates the {@link Verifier} whose class name is configured in the string resources.
     *
     * @param context
     *         The current Context.
     * @return A {@link Verifier} or null if no verifier class is configured.
     */
    public static Verifier createVerifier(Context context)
    {
        // An empty resource value means no verifier is configured.
        String verifierClassName = context.getString(org.dmfs.carddav.lib.R.string.verify_tag_verifier);

        if (!TextUtils.isEmpty(verifierClassName))
        {
            try
            {
                // The class needs an accessible no-argument constructor and must implement
                // Verifier. Otherwise instantiation fails, or the cast throws ClassCastException;
                // either is wrapped below.
                return (Verifier) Class.forName(verifierClassName).newInstance();
            }
            catch (Exception e)
            {
                // A configured but unusable class name fails loudly instead of silently returning
                // null.
                throw new RuntimeException("could not instantiate verifier '" + verifierClassName + "'", e);
            }
        }
        return null;
    }
}
