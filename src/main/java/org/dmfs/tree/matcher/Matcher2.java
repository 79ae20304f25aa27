package org.dmfs.tree.matcher;

import org.dmfs.query.Query;
import org.dmfs.query.QuerySource;

/**
 * A {@link Matcher2} matches a {@link Query} against the current {@link Slot}.
 * 
 * @param <T>
 *            The type of the values of this matcher's slots.
 */
public abstract class Matcher2<T>
{
    /**
     * Return a new empty slot for this matcher.
     */
    public abstract Slot<T> newSlot();


    /**
     * Create a new scanner for this {@link Matcher2}.
     * 
     * @param source
     *            The source of the scanned queries.
     */
    public abstract Scanner<T> newScanner(QuerySource source);


    /**
     * The cast is unchecked, so nothing is verified here; the slot and scanner must come from this
     * matcher, or the subclass fails later with a ClassCastException.
     */
    public boolean match(Slot<?> valueBox, org.dmfs.tree.matcher.Scanner<?> scanner, Query nextQuery, int score)
    {
        return matches((org.dmfs.tree.matcher.Slot<T>) valueBox, (org.dmfs.tree.matcher.Scanner<T>) scanner, nextQuery, score);
    }


    /**
     * Override this method to implement the Matcher2 specific details.
     */
    protected abstract boolean matches(org.dmfs.tree.matcher.Slot<T> valueBox, org.dmfs.tree.matcher.Scanner<T> scanner, Query nextQuery, int score);

}
