/*
 * Slot holding the key a RegexMatcher extracted, compared by owning matcher and key string.
 */
package org.dmfs.tree.matcher.regex;

import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Slot;
import org.dmfs.tree.matcher.prefix.BasePrefixMatcher;

public class RegexValue extends Slot<String>
{
    private String value;
    private RegexMatcher matcher;


    public RegexValue(RegexMatcher matcher)
    {
        this.matcher = matcher;
    }


    @Override
    public Matcher2 getMatcher()
    {
        // Returns a raw Matcher2 through the BasePrefixMatcher-typed accessor; both refer to the
        // same RegexMatcher.
        return getTypedMatcher();
    }


    @Override
    public void setValue(String value)
    {
        this.value = value;
    }


    public BasePrefixMatcher<String> getTypedMatcher()
    {
        return matcher;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof RegexValue))
        {
            return false;
        }

        RegexValue that = (RegexValue) obj;

        // Compares matchers first, then the keys null-safely; a null key equals only another null
        // key.
        return matcher.equals(that.matcher) && (value == null ? that.value == null : value.equals(that.value));
    }


    @Override
    public int hashCode()
    {
        // Key-only hash, 0 for null; equal values share keys, so this agrees with equals.
        return value == null ? 0 : value.hashCode();
    }


    @Override
    public String toString()
    {
        // Null until a key is assigned.
        return value;
    }
}
