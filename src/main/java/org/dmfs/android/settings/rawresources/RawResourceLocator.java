package org.dmfs.android.settings.rawresources;

import settings.framework.core.api.resources.ResourceLocator;

import android.content.Context;

/**
 * A {@link ResourceLocator} for raw resources. It returns the id of the raw resource as a string.
 */
public final class RawResourceLocator implements ResourceLocator
{

    private final Context context;
    private final String resourceName;


    RawResourceLocator(Context pContext, String pResourceName)
    {
        context = pContext;
        resourceName = pResourceName;
    }


    @Override
    public String getResourceId()
    {
        // The id is looked up again on each call and is not cached. It is "0" when the package has
        // no raw resource with this name.
        return String.valueOf(context.getResources().getIdentifier(resourceName, "raw", context.getPackageName()));
    }
}
