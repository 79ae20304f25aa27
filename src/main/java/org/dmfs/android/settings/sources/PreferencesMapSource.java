package org.dmfs.android.settings.sources;

import android.content.SharedPreferences;

import settings.framework.core.api.SettingsSource;

/**
 * A source based on a {@link SharedPreferences}. It is empty if the underlying preferences is empty.
 */
public final class PreferencesMapSource implements SettingsSource
{
    private final SharedPreferences preferences;


    public PreferencesMapSource(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }


    @Override
    public Object get(String pKey)
    {
        // Reads the preferences again on every call. A key that is not stored yields null.
        return preferences.getAll().get(pKey);
    }


    @Override
    public boolean isEmpty()
    {
        return preferences.getAll().isEmpty();
    }
}
