/*
 * Prefix-style matcher whose key is the first capture group of a regex applied to the exact-match
 * string. A RegexScanner offers the prefix query for prefixText and then the exact query.
 * BasePrefixMatcher.matches then calls extractKey and stores the result in a RegexValue.
 */
package org.dmfs.tree.matcher.regex;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.query.ExactMatchQuery;
import org.dmfs.query.Query;
import org.dmfs.query.QuerySource;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;
import org.dmfs.tree.matcher.prefix.BasePrefixMatcher;

public final class RegexMatcher extends BasePrefixMatcher<String>
{
    private final String prefixText;
    private final String pattern;
    private final Pattern compiledPattern;


    public RegexMatcher(String prefixText, String pattern)
    {
        this.prefixText = prefixText;
        this.pattern = pattern;
        // Compiled once here; an invalid pattern throws PatternSyntaxException from the
        // constructor.
        compiledPattern = Pattern.compile(this.pattern);
    }


    @Override
    protected String extractKey(Query query) throws UnsupportedEncodingException
    {
        String sourceTest = ((ExactMatchQuery) query).getString();

        Matcher matcher = compiledPattern.matcher(sourceTest);

        // find searches anywhere in the string, so the pattern need not cover the whole string;
        // for example, id=(\d+) on "x id=42 y" yields "42".
        if (matcher.find())
        {
            // The pattern needs at least one capture group; group 1 is null if that group took no
            // part in the match.
            return matcher.group(1);
        }
        else
        {
            // With no match the empty string is stored, not null.
            return "";
        }
    }


    @Override
    public Slot<String> newSlot()
    {
        return new RegexValue(this);
    }


    @Override
    public Scanner<String> newScanner(QuerySource source)
    {
        try
        {
            return new RegexScanner(prefixText, source, this);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefixText);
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
        // False, so matches returns false once the key is stored.
        return false;
    }

}
