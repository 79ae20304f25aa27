/*
 * Declares a single boolean query for whether the implementer is enabled.
 */
package org.dmfs.android.davpush;

public interface Checkable {
    public abstract boolean isEnabled();
}
