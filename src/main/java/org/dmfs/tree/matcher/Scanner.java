package org.dmfs.tree.matcher;

import org.dmfs.query.Query;

/**
 * A {@link Scanner} provides the {@link Query}s that its {@link Matcher2} matches against.
 * 
 */
public abstract class Scanner<T>
{
    /**
     * Each subclass sets this in its constructor; until then it is null. BasePrefixMatcher reads
     * it to decide between assigning a key and continuing.
     */
    protected org.dmfs.tree.ScannerState state;


    /**
     * Returns the next {@link Query} to use for matching.
     */
    public abstract Query nextQuery();


    /**
     * Attaches this {@link Scanner} to the given slot.
     * 
     * @param slot
     */
    public abstract void attach(Slot<T> slot);


    /**
     * Optionally scan the slot.
     * 
     * @param slot
     *            The {@link Slot} (value store) this scanner should consider.
     * @param score
     *            The currently achieved score.
     * @param matchingBranches
     *            The result that collects the matching scanners.
     */
    public void scan(org.dmfs.tree.matcher.Slot<?> slot, int score, org.dmfs.tree.ScanResult matchingBranches)
    {
        // Unchecked cast: the slot must have been created by this scanner's matcher.
        onScan((org.dmfs.tree.matcher.Slot<T>) slot, score, matchingBranches);
    }


    /**
     * Implement this method to provide scanner specific behavior.
     * 
     * @see #scan(Slot, int, org.dmfs.tree.ScanResult)
     */
    protected abstract void onScan(org.dmfs.tree.matcher.Slot<T> slot, int score, org.dmfs.tree.ScanResult matchingBranches);


    /**
     * Returns the Matcher of this scanner.
     */
    public abstract Matcher2<T> getMatcher();


    /**
     * Returns the state of this scanner.
     */
    public org.dmfs.tree.ScannerState getState()
    {
        return state;
    }

}
