/*
 * Two-phase scanner for RegexMatcher: the first nextQuery returns a PrefixQuery for the prefix,
 * and the second an ExactMatchQuery on the same source. Each call moves the state from DEFAULT to
 * START to END. BasePrefixMatcher.matches reads that state, and at END it assigns the regex key
 * and calls attach, which sets FINISHED. A scan advances the exact query only in END.
 */
package org.dmfs.tree.matcher.regex;

import java.io.UnsupportedEncodingException;

import org.dmfs.query.ExactMatchQuery;
import org.dmfs.query.PrefixQuery;
import org.dmfs.query.Query;
import org.dmfs.query.QuerySource;
import org.dmfs.tree.ScanResult;
import org.dmfs.tree.ScannerState;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;

public class RegexScanner extends Scanner<String>
{
    private final String prefix;
    private final RegexMatcher matcher;
    private final PrefixQuery prefixQuery;
    private final ExactMatchQuery query;


    public RegexScanner(String prefix, QuerySource source, RegexMatcher matcher) throws UnsupportedEncodingException
    {
        this.prefix = prefix;
        this.matcher = matcher;

        // UnsupportedEncodingException from building the queries propagates;
        // RegexMatcher.newScanner rethrows it as IllegalArgumentException.
        this.prefixQuery = new PrefixQuery(this.prefix, source);
        this.query = new ExactMatchQuery(source);
        // we start with the prefix query
        this.state = ScannerState.DEFAULT;
    }


    @Override
    public Query nextQuery()
    {
        // State changes before the query is returned, so the matcher sees START for the prefix
        // query and END for the exact one.
        if (this.state == ScannerState.DEFAULT)
        {
            // now it's start -> return the prefix query
            this.state = ScannerState.START;
            return prefixQuery;
        }
        else if (this.state == ScannerState.START)
        {
            // now it's end -> return the exact match query
            this.state = ScannerState.END;
            return query;
        }
        else
        {
            // Each scanner yields only two queries; with no toString override, the message shows
            // the default Object identity.
            throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
        }
    }


    @Override
    public void attach(Slot<String> slot)
    {
        // once attached to a slot this scanner is finished
        this.state = ScannerState.FINISHED;
    }


    @Override
    public void onScan(Slot<String> slot, int score, ScanResult matchingBranches)
    {
        if (state == ScannerState.END)
        {
            try
            {
                // Exceptions while advancing are discarded, so a failed step leaves the scanner in
                // END.
                this.query.next();
            }
            catch (Exception e)
            {
            }
        }
    }


    @Override
    public Matcher2<String> getMatcher()
    {
        return matcher;
    }
}
