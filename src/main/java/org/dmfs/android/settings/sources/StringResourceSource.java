/*
 * Resolves keys as string resource names in the app's own package and returns the text, or null
 * when no such resource exists.
 */
package org.dmfs.android.settings.sources;

import android.content.Context;
import android.content.res.Resources;

import settings.framework.core.api.SettingsSource;

/**
 * A source for strings based on string resources.
 *
 * @see #get(String)
 */
public final class StringResourceSource implements SettingsSource
{
    private final Context context;


    public StringResourceSource(Context context)
    {
        this.context = context;
    }


    @Override
    public Object get(String pKey)
    {
        Resources res = context.getResources();
        int id = res.getIdentifier(pKey, "string", context.getPackageName());
        // Identifier 0 means no match, so it yields null instead of letting getString throw.
        return (id == 0) ? null : res.getString(id);
    }


    @Override
    public boolean isEmpty()
    {
        return false;
    }
}
