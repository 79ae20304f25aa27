package org.dmfs.o.d;

/**
 * A parameter of a query, decoded.
 */
public interface Parameter
{
    /**
     * The name of the parameter.
     */
    public String a();


    /**
     * The value of the parameter.
     */
    public CharSequence b();
}
