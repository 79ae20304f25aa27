package org.dmfs.g.e;

/**
 * Thrown when a service may no longer be used, for instance because its sponsoring has expired.
 */
public class c_2 extends Exception
{
    private static final long serialVersionUID = 1L;


    public c_2(String message)
    {
        super(message);
    }
}
