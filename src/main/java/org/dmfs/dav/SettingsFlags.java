/*
 * Flag element with enabled true and strict false by default.
 */
package org.dmfs.dav;

import org.dmfs.xml.properties.Element;

public class SettingsFlags extends Element
{
    /**
     * No setters are present here, so these defaults are the values read back.
     */
    private boolean enabled = true;
    private boolean strict = false;

    public SettingsFlags() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStrict() {
        return strict;
    }
}
