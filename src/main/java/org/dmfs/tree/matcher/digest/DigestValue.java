/*
 * Slot holding the running XOR digest for a DigestMatcher. Equality is by owning matcher and byte
 * content, and toString renders the bytes as hex.
 */
package org.dmfs.tree.matcher.digest;

import java.util.Arrays;

import org.dmfs.tree.matcher.Matcher2;
import org.dmfs.tree.matcher.Slot;

public final class DigestValue extends Slot<byte[]>
{
    private byte[] digest;
    private final DigestMatcher matcher;


    public DigestValue(DigestMatcher matcher, byte[] value)
    {
        this.matcher = matcher;
        this.digest = value;
    }


    @Override
    public Matcher2<byte[]> getMatcher()
    {
        return matcher;
    }


    @Override
    public void setValue(byte[] value)
    {
        // Stores the array reference as given, without copying.
        digest = value;
    }


    public byte[] getDigest()
    {
        int length = digest.length;
        byte[] result = new byte[length];
        // The copy keeps callers such as DigestMatcher from altering the stored digest through the
        // returned array.
        System.arraycopy(digest, 0, result, 0, length);
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DigestValue))
        {
            return false;
        }

        DigestValue that = (DigestValue) obj;

        return matcher.equals(that.matcher) && (digest == null ? that.digest == null : Arrays.equals(digest, that.digest));
    }


    @Override
    public int hashCode()
    {
        // Content-only hash, which agrees with equals because equal values have equal arrays.
        return Arrays.hashCode(digest);
    }


    @Override
    public String toString()
    {
        // BigInteger drops leading zero nibbles, so the hex can be shorter than two characters per
        // byte; for example, a leading 0x0f byte prints as "f".
        return DigestUtil.toHex(digest);
    }

}
