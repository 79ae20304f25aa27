package org.dmfs.tree.matcher.digest;

import java.math.BigInteger;

public class DigestUtil
{
    public final static byte[] TAG_BYTES = "acme".getBytes();


    public static String toHex(byte[] digest)
    {
        BigInteger bi = new BigInteger(1, digest);
        return bi.toString(16);
    }


    /**
     * Apply XOR to the two given hashes.
     * 
     * @param hash
     *            The current value of the Digest.
     * @param newHash
     *            The part of the digest to merge.
     * @return The new digest
     */
    public static byte[] xor(byte[] hash, byte[] newHash)
    {
        // The result is as long as the shorter input, e.g. 16 and 20 bytes give 16.
        int length = Math.min(hash.length, newHash.length);
        byte[] result = new byte[length];

        for (int i = 0; i < length; ++i)
        {
            result[i] = (byte) (hash[i] ^ newHash[i]);
        }
        return result;
    }
}
