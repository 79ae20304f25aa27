package org.dmfs.g.f.c.a;

/**
 * Allows the given number of attempts in all.
 */
public final class AttemptLimit
{
    private final int mAttempts;


    public AttemptLimit(int attempts)
    {
        mAttempts = attempts;
    }


    /**
     * Whether another attempt may follow the given number of attempts.
     */
    public boolean a(int attempts)
    {
        return attempts < mAttempts;
    }
}
