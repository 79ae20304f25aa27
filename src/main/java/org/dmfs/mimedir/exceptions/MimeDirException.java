package org.dmfs.mimedir.exceptions;

/**
 * Base of the errors met while reading a MIME directory. It is an {@link java.io.IOException}, because components are read from a stream.
 */
public class MimeDirException extends java.io.IOException
{
    private static final long serialVersionUID = 1L;


    public MimeDirException(String message)
    {
        super(message);
    }
}
