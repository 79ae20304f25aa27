/*
 * Two-step scanner that first offers a PrefixQuery for the configured prefix, then an
 * ExactMatchQuery over the same source. Its state moves from DEFAULT to START to END with each
 * nextQuery call, and BasePrefixMatcher.matches reads that state. At END the matcher stores the
 * key and calls attach, which sets FINISHED. After the second query, nextQuery throws.
 */
package org.dmfs.tree.matcher.prefix;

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

public class PrefixScanner extends Scanner<String>
{
    private final String prefix;
    private final PrefixQuery prefixQuery;
    private final ExactMatchQuery query;
    private final PrefixMatcher matcher;

    private final String description;


    public PrefixScanner(String prefix, QuerySource source, PrefixMatcher matcher) throws UnsupportedEncodingException
    {
        this.prefix = prefix;
        this.matcher = matcher;

        // The constructor declares UnsupportedEncodingException, which PrefixMatcher.newScanner
        // turns into IllegalArgumentException.
        this.prefixQuery = new PrefixQuery(this.prefix, source);
        this.query = new ExactMatchQuery(source);
        // we start with the prefix query
        this.state = ScannerState.DEFAULT;

        this.description = "PrefixedKeyScanner - prefix= " + this.prefix;
    }


    @Override
    public Query nextQuery()
    {
        // State is advanced before the query is returned, so the matcher sees START for the prefix
        // query and END for the exact query.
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
            // Reached from END or FINISHED, so each scanner hands out exactly two queries.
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
    protected void onScan(Slot<String> slot, int score, ScanResult matchingBranches)
    {
        // Only the exact-match phase advances its query on scan; in DEFAULT, START and FINISHED a
        // scan does nothing.
        if (state == ScannerState.END)
        {
            try
            {
                // Any exception from advancing is discarded here, and the state stays END.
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


    @Override
    public String toString()
    {
        // Also appears in the IllegalStateException message from nextQuery.
        return description;
    }
}
