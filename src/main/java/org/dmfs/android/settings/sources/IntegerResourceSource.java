/*
 * Looks up integer values by resource name in the app's own package, returning null when no
 * integer resource has that name.
 */
package org.dmfs.android.settings.sources;

import android.content.Context;
import android.content.res.Resources;

import settings.framework.core.api.SettingsSource;

/**
 * A source of integers based on the android resources.
 */
public final class IntegerResourceSource implements SettingsSource
{
    private final Context context;


    public IntegerResourceSource(Context context)
    {
        this.context = context;
    }


    @Override
    public Object get(String pKey)
    {
        Resources res = context.getResources();
        int id = res.getIdentifier(pKey, "integer", context.getPackageName());
        // getIdentifier yields 0 when nothing matches, so 0 maps to null instead of a failing
        // lookup.
        return (id == 0) ? null : res.getInteger(id);
    }


    @Override
    public boolean isEmpty()
    {
        // Keys resolve lazily on each get, so this never reports empty.
        return false;
    }
}
