package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a content line or a component can not be parsed.
 */
public class ParseException extends MimeDirException
{
    private static final long serialVersionUID = 1L;


    public ParseException(String message)
    {
        super(message);
    }
}
