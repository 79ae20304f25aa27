/*
 * Maps each key to the SharedPreferences file of that name, wrapped in a PreferencesMapSource so
 * nested lookups read its entries.
 */
package org.dmfs.android.settings.sources;

import android.content.Context;
import android.content.SharedPreferences;

import settings.framework.core.api.SettingsSource;

/**
 * A source of named {@link SharedPreferences}.
 */
public final class PreferencesSource implements SettingsSource
{
    private final Context context;


    public PreferencesSource(Context context)
    {
        this.context = context;
    }


    @Override
    public Object get(String pKey)
    {
        // Mode 0 is private mode; a missing file opens as empty, so get never returns null.
        SharedPreferences preferences = context.getSharedPreferences(pKey, 0);
        return new PreferencesMapSource(preferences);
    }


    @Override
    public boolean isEmpty()
    {
        return false;
    }
}
