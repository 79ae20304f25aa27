/*
 * Builds an order-independent fingerprint of query strings by hashing each string with a
 * MessageDigest and XOR-ing the hash into a per-slot byte array. newSlot seeds every slot with the
 * digest of empty input, and newScanner hands out a DigestScanner over the query source. matches
 * then folds each exact-match string into the slot unless the optional filter accepts it. One
 * MessageDigest instance is shared by every call on this matcher.
 */
package org.dmfs.tree.matcher.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.query.ExactMatchQuery;
import org.dmfs.query.Query;
import org.dmfs.query.QuerySource;
import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Scanner;
import org.dmfs.tree.matcher.Slot;

public class DigestMatcher extends Matcher2<byte[]>
{
    private final MessageDigest digest;
    private final byte[] emptyDigest;
    private final DigestFilter filter;


    /**
     * Defaults to MD5 with no filter, so every string gets folded in.
     */
    public DigestMatcher() throws NoSuchAlgorithmException
    {
        this("MD5", null);
    }


    public DigestMatcher(String digestAlgorithm, DigestFilter filter) throws NoSuchAlgorithmException
    {
        digest = MessageDigest.getInstance(digestAlgorithm);
        // Digest of zero bytes, the starting value of every slot; digest() also resets the
        // instance for later use.
        emptyDigest = digest.digest();
        this.filter = filter;
    }


    public DigestMatcher(DigestFilter filter) throws NoSuchAlgorithmException
    {
        this("MD5", filter);
    }


    @Override
    public Slot<byte[]> newSlot()
    {
        /*
         * Clone the empty digest, so each slot gets its own copy.
         */
        int length = emptyDigest.length;
        byte[] cloned = new byte[length];
        System.arraycopy(emptyDigest, 0, cloned, 0, length);
        return new DigestValue(this, cloned);
    }


    @Override
    public Scanner<byte[]> newScanner(QuerySource source)
    {
        return new DigestScanner(source, this);
    }


    @Override
    protected boolean matches(Slot<byte[]> valueBox, Scanner<byte[]> scanner, Query nextQuery, int score)
    {
        try
        {
            ExactMatchQuery exactMatch = (ExactMatchQuery) nextQuery;
            DigestValue value = (DigestValue) valueBox;
            String valueAsString = exactMatch.getString();

            // A null filter folds in every string; otherwise only strings the filter rejects are
            // folded in, and accepted ones leave the slot unchanged.
            if ((filter == null) || !filter.accepts(valueAsString))
            {
                // digest the value and XOR the result into the slot's current value
                byte[] one = digest.digest(valueAsString.getBytes());
                byte[] current = value.getDigest(); // getDigest returns a copy of the value
                // XOR is order-independent and self-inverse: folding A then B gives the same bytes
                // as B then A, and folding the same string twice restores the prior value.
                byte[] digest = DigestUtil.xor(current, one);
                value.setValue(digest);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // The failure is only logged; the slot keeps its old value and the method still
            // reports a match.
            System.err.println("Unsupported encoding detected. exactMatch=" + new String(nextQuery.getBytes()));
        }
        // Digesting never rejects a query, whatever its content.
        return true;
    }
}
