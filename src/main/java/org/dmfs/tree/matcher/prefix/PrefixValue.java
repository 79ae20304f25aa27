/*
 * Slot storing the string key that a PrefixMatcher extracted; equality combines the owning matcher
 * and the key.
 */
package org.dmfs.tree.matcher.prefix;

import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Slot;

public final class PrefixValue extends Slot<String>
{
    /**
     * Null until setValue runs; equals and hashCode accept null, and toString then returns null.
     */
    protected String value;
    protected PrefixMatcher matcher;


    public PrefixValue(PrefixMatcher matcher)
    {
        this.matcher = matcher;
    }


    @Override
    public Matcher2<String> getMatcher()
    {
        return matcher;
    }


    @Override
    public void setValue(String value)
    {
        this.value = value;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PrefixValue))
        {
            return false;
        }

        PrefixValue that = (PrefixValue) obj;

        return matcher.equals(that.matcher) && (value == null ? that.value == null : value.equals(that.value));
    }


    @Override
    public int hashCode()
    {
        // Hashes only the value, with null mapping to 0; this agrees with equals, which also
        // requires equal values.
        return value == null ? 0 : value.hashCode();
    }


    @Override
    public String toString()
    {
        return value;
    }
}
