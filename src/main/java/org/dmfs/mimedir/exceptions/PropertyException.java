package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a property value can not be decoded.
 */
public class PropertyException extends Exception
{
    private static final long serialVersionUID = 1L;


    public PropertyException(String message)
    {
        super(message);
    }
}
