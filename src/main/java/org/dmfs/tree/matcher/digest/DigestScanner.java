/*
 * Scanner for DigestMatcher that keeps offering one ExactMatchQuery over the source. Each scan
 * either advances that query or, once the query is complete, records this scanner as a matching
 * branch.
 */
package org.dmfs.tree.matcher.digest;

import org.dmfs.query.ExactMatchQuery;
import org.dmfs.query.Query;
import org.dmfs.query.QueryException;
import org.dmfs.query.QuerySource;
import org.dmfs.tree.ScanResult;
import org.dmfs.tree.ScannerState;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;

public class DigestScanner extends Scanner<byte[]>
{
    private final ExactMatchQuery query;
    private final DigestMatcher matcher;
    private final QuerySource source;


    public DigestScanner(QuerySource source, DigestMatcher matcher)
    {
        this.source = source;
        this.matcher = matcher;
        this.query = new ExactMatchQuery(this.source);
        // Only START is ever set; unlike the prefix scanners, this scanner has no state
        // progression.
        state = ScannerState.START;
    }


    @Override
    public Query nextQuery()
    {
        // Same query object every time; its progress lives in the query itself.
        return query;
    }


    /**
     * No per-slot state is kept, so attaching changes nothing.
     */
    @Override
    public void attach(Slot<byte[]> slot)
    {
        // do nothing
    }


    @Override
    protected void onScan(Slot<byte[]> slot, int score, ScanResult matchingBranches)
    {
        try
        {
            if (query.isComplete())
            {
                matchingBranches.getScanners().add(this);
            }
            else
            {
                // An incomplete query is advanced one step; a QueryException is swallowed and
                // nothing is added to the result.
                this.query.next();
            }
        }
        catch (QueryException e)
        {
            // ignored
        }
    }


    @Override
    public Matcher2<byte[]> getMatcher()
    {
        return matcher;
    }

}
