package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a parameter can not be read or changed.
 */
public class ParameterException extends Exception
{
    private static final long serialVersionUID = 1L;


    public ParameterException(String message)
    {
        super(message);
    }
}
