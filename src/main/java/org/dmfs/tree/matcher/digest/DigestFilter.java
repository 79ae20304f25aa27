/*
 * Tests a query string; DigestMatcher folds in only the strings this filter does not accept.
 */
package org.dmfs.tree.matcher.digest;

public interface DigestFilter
{
    public boolean accepts(String value);
}
