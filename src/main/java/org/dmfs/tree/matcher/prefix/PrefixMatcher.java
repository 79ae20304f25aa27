/*
 * Prefix matcher whose slot key is the full string of the exact-match query that follows the
 * prefix. BasePrefixMatcher drives the flow: once the PrefixScanner reaches END, extractKey reads
 * the string, assign stores it in a PrefixValue, and isTerminal decides the return value.
 */
package org.dmfs.tree.matcher.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.query.ExactMatchQuery;
import org.dmfs.query.Query;
import org.dmfs.query.QuerySource;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;

public class PrefixMatcher extends BasePrefixMatcher<String>
{
    public PrefixMatcher(String prefix)
    {
        // Stored in BasePrefixMatcher's field; newScanner passes it to each PrefixScanner.
        this.prefix = prefix;
    }


    @Override
    protected String extractKey(Query query) throws UnsupportedEncodingException
    {
        // Assumes the query is an ExactMatchQuery; any other type fails with ClassCastException.
        return ((ExactMatchQuery) query).getString();
    }


    @Override
    public Slot<String> newSlot()
    {
        return new PrefixValue(this);
    }


    @Override
    public Scanner<String> newScanner(QuerySource source)
    {
        try
        {
            return new PrefixScanner(prefix, source, this);
        }
        catch (UnsupportedEncodingException e)
        {
            // The scanner's checked encoding failure becomes an unchecked exception.
            throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
        }
    }


    @Override
    protected void assign(Slot<String> valueBox, String key)
    {
        valueBox.setValue(key);
    }


    @Override
    protected boolean isTerminal()
    {
        // False makes matches return false after the key is assigned.
        return false;
    }

}
