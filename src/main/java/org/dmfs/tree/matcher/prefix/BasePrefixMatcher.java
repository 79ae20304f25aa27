package org.dmfs.tree.matcher.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.query.Query;
import org.dmfs.tree.ScannerState;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;

/**
 * Base class for prefix based Matchers. This Matcher can be used to match query objects that generate strings that
 * share some common characteristics for the start of the string and differentiate at a certain character.
 */
public abstract class BasePrefixMatcher<T> extends Matcher2<T>
{
    /**
     * Only subclasses that need it set this field; RegexMatcher keeps its own prefixText and
     * leaves it null.
     */
    protected String prefix;


    @Override
    protected boolean matches(Slot<T> valueBox, Scanner<T> scanner, Query nextQuery, int score)
    {
        ScannerState nextScannerState = scanner.getState();

        // END means the exact-match query has been handed out. Its key is stored in the slot, and
        // attach then marks the scanner FINISHED.
        if (nextScannerState == ScannerState.END)
        {
            try
            {
                assign(valueBox, extractKey(nextQuery));
                scanner.attach(valueBox);
            }
            catch (UnsupportedEncodingException e)
            {
                // do nothing
            }
            return isTerminal();
        }

        // A FINISHED scanner, or one in any other state, is rejected here.
        if (nextScannerState != ScannerState.DEFAULT && nextScannerState != ScannerState.START)
        {
            throw new IllegalArgumentException("Unknown scanner. Scanner=" + nextQuery);
        }

        return true;
    }


    /**
     * Returns the Key used for this matcher's value, extracted from the given query.
     * 
     * @param query
     * @throws UnsupportedEncodingException
     */
    protected abstract String extractKey(Query query) throws UnsupportedEncodingException;


    /**
     * Assign the key to the Slot.
     * 
     * @param valueBox
     * @param key
     */
    protected abstract void assign(Slot<T> valueBox, String key);


    /**
     * Returns the result of {@link #matches(Slot, Scanner, Query, int)} once the scanner has reached its end state.
     */
    protected abstract boolean isTerminal();

}
